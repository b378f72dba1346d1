/*
 * Creates notification channels, builds the reminder notifications and schedules or cancels the
 * three alarms that deliver them to AlarmReceiver. Each alarm type is tied to a fixed
 * PendingIntent request code: 100 for the daily ayah, 101 for the daily reminder and 102 for the
 * reminder. A cancel matches its schedule only through that shared code and the same receiver
 * intent. rescheduleAll cancels all three and re-arms only those enabled in
 * SettingsManager.Notification. The times come from the stored hour and minute, moved into the
 * future before the alarm is set.
 */
package net.cyteria.quran.store

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.PowerManager
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import java.util.Calendar
import net.cyteria.quran.App
import net.cyteria.quran.receiver.AlarmReceiver
import net.cyteria.quran_persian.R

// Notification channels, reminder notifications and the alarms that trigger them
object ReminderNotifier : Object() {
    /**
     * Looked up from App.appContext when the object is first used, so the application context must
     * already exist by then.
     */
    val notificationManager = App.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * code is the numeric value of each kind of notification.
     */
    enum class ReminderType(val code: Int) {
        DailyAyah(1),
        DailyReminder(2),
        Reminder(3);

        companion object {}
    }

    /**
     * Callers must be on Android O or later; buildNotification checks this before calling.
     */
    @SuppressLint("NewApi")
    fun createChannel(channelId: String, channelName: String): String {
        val notificationChannel =
            NotificationChannel(channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH)
        // Shows the full notification on the lock screen, and suppresses the launcher badge.
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationChannel.setShowBadge(false)
        notificationManager.createNotificationChannel(notificationChannel)
        return channelId
    }


    object ReminderScheduler {
        /**
         * Intent equality ignores extras, so this bare intent with request code 101 matches the
         * pending intent created in scheduleDailyReminder.
         */
        fun cancelDailyReminderAlarm() {
            val context = App.appContext
            val intent = Intent(context, AlarmReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                101,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
        }

        fun cancelReminderAlarm()
        {
            val context = App.appContext
            val intent = Intent(context, AlarmReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                102,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)

        }

        /**
         * Uses request code 100, which pairs it with scheduleDailyAyah.
         */
        fun cancelDailyAyahAlarm() {
            val context = App.appContext
            val intent = Intent(context, AlarmReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context, 100,
                intent,
                PendingIntent.FLAG_IMMUTABLE)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
        }

        @SuppressLint("InlinedApi")
        fun buildNotification(context: Context, type: ReminderType, pendingIntent: PendingIntent?, title: String?, text: String, time: Long): NotificationCompat.Builder {
            // Only DailyReminder and Reminder have their own channel. DailyAyah falls to the else
            // branch and gets empty id and name strings.
            val channelId = when (type) {
               ReminderType.DailyReminder -> "quran_persian_daily_reminder"
                ReminderType.Reminder -> "quran_persian_reminder"
                else -> ""
            }
            val channelName =when (type) {
                ReminderType.DailyReminder -> "Daily Reminder"
                ReminderType.Reminder -> "Reminder"
                else -> ""
            }
            // Channels exist only on O and later. On older releases the builder's priority, sound,
            // vibration and lights settings apply instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(channelId, channelName)
            }

            // The big layout is also used as the heads-up view; both layouts show only text, with
            // the title left null.
            val remoteViewsBig: RemoteViews = RemoteViews(
                context.packageName,
                R.layout.custom_notification_general
            )
            remoteViewsBig.setTextViewText(R.id.text, text)

            val remoteViewsSmall = RemoteViews(
                context.packageName,
                R.layout.custom_notification_small
            )
            remoteViewsSmall.setTextViewText(R.id.text, text)

            val icon = R.drawable.ic_quran_small_3

            val builder = NotificationCompat.Builder(context, channelId)
            builder.setContentIntent(pendingIntent)
            builder.setCustomContentView(remoteViewsSmall)
            builder.setCustomBigContentView(remoteViewsBig)
            builder.setCustomHeadsUpContentView(remoteViewsBig)
            builder.setContentTitle(null)
            builder.setContentText(text)
            builder.setWhen(time)
            // Max priority is for releases before O; on O and later the channel's IMPORTANCE_HIGH
            // decides instead.
            builder.setPriority(Notification.PRIORITY_MAX)

            val notificationStyle = NotificationCompat.DecoratedCustomViewStyle()
            builder.setStyle(notificationStyle)
            builder.setChannelId(channelId)
            builder.setColorized(false)
            // The channel name also serves as the group key, so notifications of the same type are
            // grouped together.
            builder.setGroup(channelName)

            builder.setVisibility(Notification.VISIBILITY_PUBLIC)

            builder.setSmallIcon(icon)
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            // The pattern waits 1000 ms and then vibrates 1000 ms; the lights flash on for 3000 ms
            // and off for 3000 ms.
            builder.setVibrate(longArrayOf(1000, 1000))
            builder.setLights(Color.BLUE, 3000, 3000)
            // Updates with the same id do not alert again, and tapping the notification removes
            // it.
            builder.setOnlyAlertOnce(true)
            builder.setAutoCancel(true)
            return builder
        }

        /**
         * Acts only when the screen is off. It wakes the screen and holds the CPU, and each lock
         * releases itself after 3000 ms.
         */
        fun acquireWakeLock() {
            val context = App.appContext
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!powerManager.isInteractive) {
                powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            or PowerManager.ACQUIRE_CAUSES_WAKEUP
                            or PowerManager.ON_AFTER_RELEASE,
                    "Quran:Screen"
                ).acquire(3000)
                powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Quran:Cpu"
                ).acquire(3000)
            }
        }

        @JvmStatic
        fun rescheduleAll() {
            // Cancelling all three first means a type disabled in settings stays off. Only the
            // enabled ones are armed again.
            cancelDailyAyahAlarm()
            cancelReminderAlarm()
            cancelDailyReminderAlarm()
            val reminder = SettingsManager.Notification
            if (reminder.isDailyReminder)
                scheduleDailyReminder()
            if (reminder.isReminder)
                scheduleReminder()
            if (reminder.isToday)
                scheduleDailyAyah()
        }

        /**
         * Targets today at the stored hour and minute, or tomorrow if that time has passed. For
         * example, at 21:00 with a time of 20:30 the alarm is set for tomorrow at 20:30.
         */
        fun scheduleDailyReminder() {
            val context = App.appContext
            // schedule
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            val reminder = SettingsManager.Notification
            calendar.set(Calendar.HOUR_OF_DAY, reminder.dailyReminderTime.hour)
            calendar.set(Calendar.MINUTE, reminder.dailyReminderTime.minute)
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0

            if (calendar.timeInMillis < System.currentTimeMillis())
                calendar.add(Calendar.DAY_OF_MONTH, 1)



            val intent = Intent(context, AlarmReceiver::class.java)
            // The extra carries the same code as the PendingIntent, so the receiver can tell the
            // alarms apart; FLAG_UPDATE_CURRENT replaces the extras of an existing one.
            intent.putExtra("requestCode", 101)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                101,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // This exact alarm fires once, even in idle mode; the next day needs another
            // scheduling call.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )
        }
        /**
         * Counts from the last close date instead of now, and uses the inexact set() call.
         */
        fun scheduleReminder() {
            val context = App.appContext
            // schedule
            val lastCloseDate = SettingsManager.General.getLastCloseDate()
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = lastCloseDate.time
            val reminder = SettingsManager.Notification
            calendar.set(Calendar.HOUR_OF_DAY, reminder.reminderTime.hour)
            calendar.set(Calendar.MINUTE, reminder.reminderTime.minute)
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            // Example: closed on day 1, reminder at 08:00, now day 1 at 09:30. Day 1 at 08:00 has
            // passed, so it becomes day 2, then 21 days are added, giving day 23 at 08:00.
            if (calendar.timeInMillis < System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            calendar.add(Calendar.DAY_OF_MONTH, 21)
            // If the date is still in the past after the 21 days, for instance after a long
            // absence, it is set to one day before now. That past time makes the alarm go off
            // straight away.
            if (calendar.timeInMillis < System.currentTimeMillis()) {
                calendar.timeInMillis = System.currentTimeMillis()
                calendar.add(Calendar.DAY_OF_MONTH, -1)

            }

            val intent = Intent(context, AlarmReceiver::class.java).apply {
                putExtra("requestCode", 102)
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                102,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
        }

        /**
         * Same as scheduleDailyReminder, but uses todayTime and request code 100.
         */
        fun scheduleDailyAyah() {
            val context = App.appContext
            // schedule
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            val reminder = SettingsManager.Notification
            calendar.set(Calendar.HOUR_OF_DAY, reminder.todayTime.hour)
            calendar.set(Calendar.MINUTE, reminder.todayTime.minute)
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            if (calendar.timeInMillis < System.currentTimeMillis())
                calendar.add(Calendar.DAY_OF_MONTH, 1)

            val intent = Intent(context, AlarmReceiver::class.java)
            intent.putExtra("requestCode", 100)
            val pendingIntent =
                PendingIntent.getBroadcast(
                    context,
                    100,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )
        }
    }
}
