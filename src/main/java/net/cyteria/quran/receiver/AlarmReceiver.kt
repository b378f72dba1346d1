/*
 * Handles the alarm broadcasts behind three timed notifications, and picks the branch from the
 * integer "requestCode" extra: 101 is the daily reminder, 102 the one-off reminder and 100 the
 * daily ayah. Each branch first clears its own earlier notification. If the matching setting in
 * SettingsManager.Notification is on, it posts a new notification whose tap opens LaunchActivity
 * with the same request code, and takes a wake lock through ReminderNotifier. It then cancels its
 * alarm and schedules the next one only while the setting is still on, so each firing sets up the
 * following one.
 */
package net.cyteria.quran.receiver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import app.audio.dpToPxInt
import app.audio.getStringFormatted
import net.cyteria.quran.store.DailyAyahRepository
import net.cyteria.quran.store.ReminderNotifier
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.view.activity.LaunchActivity
import net.cyteria.quran_persian.R
import java.util.Date

/**
 * File-private shorthand that forwards to the Context.dpToPxInt extension, used for the
 * notification paddings below.
 */
private fun dpToPx(context: Context, dp: Int) = context.dpToPxInt(dp)

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing extra reads as 0 and a null intent gives null; neither matches a branch, so
        // the broadcast is ignored.
        when (intent?.getIntExtra("requestCode", 0)) {
            101 -> {
                // Daily Reminder
                ReminderNotifier.notificationManager.cancel(40000)
                // Each branch needs a non-null context; the !! throws here otherwise, before
                // anything is cancelled or posted.
                context!!
                with(SettingsManager.Notification) {
                    if (isDailyReminder) {
                        val reminderTitle = getStringFormatted(R.string.Notification_DailyReminder_Body)
                        val intent = Intent(context, LaunchActivity::class.java).apply {
                            putExtra("requestCode", 101)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        }
                        // Request code 101 keeps this PendingIntent apart from the 100 and 102
                        // ones, so FLAG_UPDATE_CURRENT only replaces the extras of the daily
                        // reminder's own intent; FLAG_IMMUTABLE states the mutability that newer
                        // Android versions require.
                        val contentIntent = PendingIntent.getActivity(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        // Posted under id 40000, the id cancelled at the top of this branch, so at
                        // most one daily reminder shows at a time.
                        ReminderNotifier.notificationManager.notify(40000, ReminderNotifier.ReminderScheduler.buildNotification(context, ReminderNotifier.ReminderType.DailyReminder, contentIntent, null, reminderTitle, System.currentTimeMillis()).build())
                        ReminderNotifier.ReminderScheduler.acquireWakeLock()
                    }

                    // The alarm is cancelled even when the setting is off, so turning the reminder
                    // off stops further firings; it is scheduled again only when still enabled.
                    ReminderNotifier.ReminderScheduler.cancelDailyReminderAlarm()
                    if (isDailyReminder) {
                        ReminderNotifier.ReminderScheduler.scheduleDailyReminder()
                    }
                }
            }
            102 -> {
                // Reminder
                ReminderNotifier.notificationManager.cancel(30000)
                context!!
                with(SettingsManager.Notification) {
                    if (isReminder) {
                        val reminderTitle = getStringFormatted(R.string.Notification_Reminder_Body)
                        val intent = Intent(context, LaunchActivity::class.java).apply {
                            putExtra("requestCode", 102)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        }
                        val contentIntent = PendingIntent.getActivity(context, 102, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        ReminderNotifier.notificationManager.notify(30000, ReminderNotifier.ReminderScheduler.buildNotification(context, ReminderNotifier.ReminderType.Reminder, contentIntent, null, reminderTitle, System.currentTimeMillis()).build())
                        ReminderNotifier.ReminderScheduler.acquireWakeLock()
                        // isReminder is read again at the reschedule check below, so whether
                        // another reminder is scheduled depends on the setting as this call leaves
                        // it.
                        setReminder(false)
                    }

                    ReminderNotifier.ReminderScheduler.cancelReminderAlarm()
                    if (isReminder) {
                        ReminderNotifier.ReminderScheduler.scheduleReminder()
                    }
                }
            }
            100 -> {
                // DailyAyah
                ReminderNotifier.notificationManager.cancel(10000)
                context!!
                with(SettingsManager.Notification) {
                    if (isToday) {
                        // When no ayah is found for today nothing is posted, but the alarm below
                        // is still rescheduled.
                        val ayah = DailyAyahRepository.getAyahOfDate(Date())
                        if (ayah != null) {
                            val ayahText = ayah.originalText
                            val intent = Intent(context, LaunchActivity::class.java).apply {
                                putExtra("idAyah", ayah.id)
                                putExtra("requestCode", 100)
                                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            }
                            val contentIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                            val translation = ayah.text
                            val reference = ayah.reference
                            val time = System.currentTimeMillis()

                            // Notification channels exist only from Android O on; on older
                            // versions the builder's channel id is ignored.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ReminderNotifier.createChannel("quran_persian_daily_ayah", "Daily Ayah")
                            }

                            // The big and heads-up views share one layout and get the same texts;
                            // the collapsed view uses a smaller layout whose translation starts
                            // hidden.
                            val bigViews = RemoteViews(context.packageName, R.layout.custom_notification)
                            val headsUpViews = RemoteViews(context.packageName, R.layout.custom_notification)
                            val smallViews = RemoteViews(context.packageName, R.layout.custom_notification_small_daily_ayah)

                            bigViews.setTextViewText(R.id.ayah, ayahText)
                            bigViews.setTextViewText(R.id.reference, reference)
                            bigViews.setTextViewText(R.id.translation, translation)
                            headsUpViews.setTextViewText(R.id.ayah, ayahText)
                            headsUpViews.setTextViewText(R.id.reference, reference)
                            headsUpViews.setTextViewText(R.id.translation, translation)
                            if (translation.isNullOrEmpty()) {
                                bigViews.setViewVisibility(R.id.translation, View.GONE)
                                headsUpViews.setViewVisibility(R.id.translation, View.GONE)
                            }
                            smallViews.setTextViewText(R.id.ayah, ayahText)
                            smallViews.setTextViewText(R.id.reference, reference)
                            smallViews.setViewVisibility(R.id.translation, View.GONE)

                            // Align the custom layouts with the system notification content margin
                            val identifier = context.resources.getIdentifier("notification_content_margin_start", "dimen", "android")
                            // getIdentifier returns 0 when the platform has no such dimension, and
                            // then the layouts keep their own padding.
                            if (identifier != 0) {
                                val marginStart = context.resources.getDimensionPixelSize(identifier)
                                // The expanded and heads-up views get 16 dp on top and 8 dp at the
                                // bottom; the collapsed view gets 8 dp on both.
                                val paddingTop = dpToPx(context, 16)
                                val paddingBottom = dpToPx(context, 8)
                                bigViews.setViewPadding(R.id.layout, marginStart, paddingTop, marginStart, paddingBottom)
                                headsUpViews.setViewPadding(R.id.layout, marginStart, paddingTop, marginStart, paddingBottom)
                                smallViews.setViewPadding(R.id.layout, marginStart, paddingBottom, marginStart, paddingBottom)
                            }

                            // Without a translation, null or empty, all paddings go back to zero,
                            // overriding the system margin set just above.
                            if (translation.isNullOrEmpty()) {
                                bigViews.setViewPadding(R.id.layout, 0, 0, 0, 0)
                                headsUpViews.setViewPadding(R.id.layout, 0, 0, 0, 0)
                                smallViews.setViewPadding(R.id.layout, 0, 0, 0, 0)
                            } else if (ayahText.length + translation.length < 200) {
                                // The collapsed view shows the translation only when both texts
                                // together stay under 200 characters: 120 + 70 = 190 shows it,
                                // while 150 + 60 = 210 leaves it hidden.
                                smallViews.setViewVisibility(R.id.translation, View.VISIBLE)
                                smallViews.setTextViewText(R.id.translation, translation)
                            }

                            // The heads-up view drops the translation when it is longer than 400
                            // characters; with a null translation the ayah's own length is tested
                            // instead.
                            if ((translation?.length ?: ayahText.length) > 400) {
                                headsUpViews.setViewVisibility(R.id.translation, View.GONE)
                            }

                            var style: NotificationCompat.Style = NotificationCompat.BigTextStyle()
                            // Only a null translation switches to DecoratedCustomViewStyle; an
                            // empty one keeps BigTextStyle.
                            if (translation == null) {
                                style = NotificationCompat.DecoratedCustomViewStyle()
                            }

                            val builder = NotificationCompat.Builder(context, "quran_persian_daily_ayah").apply {
                                // content intent
                                setContentIntent(contentIntent)
                                // small, big and heads-up content views
                                setCustomContentView(smallViews)
                                setCustomBigContentView(bigViews)
                                setCustomHeadsUpContentView(headsUpViews)
                                setWhen(time)
                                // PRIORITY_MAX matters on devices before Android O; from O on, the
                                // channel's importance decides.
                                priority = NotificationCompat.PRIORITY_MAX
                                // attach the style to the builder
                                setStyle(style)
                                setChannelId("quran_persian_daily_ayah")
                                setColorized(false)
                                setGroup("Daily Ayah")
                                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                setSmallIcon(R.drawable.ic_quran_small_3)
                                // sound
                                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                // The pattern waits 1000 ms, then vibrates for 1000 ms.
                                setVibrate(longArrayOf(1000, 1000))
                                // lights
                                setLights(Color.BLUE, 3000, 3000)
                                // only alert once, auto cancel
                                setOnlyAlertOnce(true)
                                setAutoCancel(true)
                            }

                            // Id 10000 matches the cancel at the start of this branch, so each
                            // day's ayah replaces the one before.
                            ReminderNotifier.notificationManager.notify(10000, builder.build())
                            ReminderNotifier.ReminderScheduler.acquireWakeLock()
                        }
                    }

                    // As in the other branches, the next daily ayah alarm is set only while
                    // isToday is on.
                    ReminderNotifier.ReminderScheduler.cancelDailyAyahAlarm()
                    if (isToday) {
                        ReminderNotifier.ReminderScheduler.scheduleDailyAyah()
                    }
                }
            }
        }
    }
}
