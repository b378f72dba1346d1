/*
 * Checks the reminder features under Robolectric: the daily-ayah alarm and its notification,
 * rescheduling alarms after boot, the daily-ayah home-screen widget, and the index launcher
 * shortcut. Receivers are called directly with the application as context. Their effects are read
 * back from Robolectric's shadows of the notification, alarm, widget and shortcut managers. The
 * expected daily-ayah content comes from DailyAyahRepository for today's date, so the tests hold
 * for whichever ayah the date selects.
 */
package net.cyteria.quran

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import net.cyteria.quran.receiver.AlarmReceiver
import net.cyteria.quran.receiver.BootReceiver
import net.cyteria.quran.store.DailyAyahRepository
import net.cyteria.quran.store.ReminderNotifier
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ShortcutUpdater
import net.cyteria.quran.view.activity.LaunchActivity
import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran.widget.DailyAyahWidget
import net.cyteria.quran_persian.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    /**
     * A getter, so each use fetches the application Robolectric created for the current test, cast
     * to the app's own class.
     */
    private val app: App get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun dailyAyahAlarmPostsTodaysAyahThatOpensIt() {
        // Turns the daily-ayah setting on before the alarm is delivered.
        SettingsManager.Notification.setToday(true)
        val today = DailyAyahRepository.getAyahOfDate(Date())
        assertTrue(today.originalText.isNotEmpty())

        // The alarm intent carries request code 100, the code the boot test reads back as the
        // daily-ayah alarm's. The receiver is called directly rather than through a real alarm.
        AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java).putExtra("requestCode", 100))

        // The daily-ayah notification is expected under notification id 10000.
        val notification = shadowOf(ReminderNotifier.notificationManager).getNotification(10000)
        assertNotNull(notification)
        // The big content view is inflated into a throwaway FrameLayout so that its text views can
        // be read.
        val view = notification.bigContentView.apply(app, FrameLayout(app))
        assertEquals(today.originalText, view.findViewById<TextView>(R.id.ayah).text.toString())
        assertEquals(today.reference, view.findViewById<TextView>(R.id.reference).text.toString())
        // savedIntent is the intent wrapped by the pending intent. Tapping must open
        // LaunchActivity with the ayah's id and echo request code 100.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, opened.component!!.className)
        assertEquals(today.id, opened.getIntExtra("idAyah", 0))
        assertEquals(100, opened.getIntExtra("requestCode", 0))
    }

    @Test
    fun bootReschedulesTheAlarmsAtTheStoredTimes() {
        SettingsManager.Notification.setToday(true)
        SettingsManager.Notification.setDailyReminder(true)
        // All three alarms are cancelled first, so any alarm found afterwards was set by the boot
        // receiver.
        ReminderNotifier.ReminderScheduler.cancelDailyAyahAlarm()
        ReminderNotifier.ReminderScheduler.cancelDailyReminderAlarm()
        ReminderNotifier.ReminderScheduler.cancelReminderAlarm()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        // Alarms are keyed by the request code in their intent, and the key set must be exactly
        // 100, 101 and 102.
        val byCode = alarms.scheduledAlarms.associateBy { shadowOf(it.operation).savedIntent.getIntExtra("requestCode", 0) }
        assertEquals(setOf(100, 101, 102), byCode.keys)
        // The trigger time is read in the default time zone, so its hour and minute can be
        // compared with the stored setting.
        val dailyAyahAt = Calendar.getInstance().apply { timeInMillis = byCode.getValue(100).triggerAtTime }
        assertEquals(SettingsManager.Notification.todayTime.hour, dailyAyahAt.get(Calendar.HOUR_OF_DAY))
        assertEquals(SettingsManager.Notification.todayTime.minute, dailyAyahAt.get(Calendar.MINUTE))
        // The trigger must be now or later, not a time that has already passed today.
        assertTrue(dailyAyahAt.timeInMillis >= System.currentTimeMillis())
    }

    @Test
    fun dailyAyahWidgetShowsTodaysAyah() {
        // Loading the daily ayahs posts their saving to the shared defaults, which the widgets
        // read. (Done before placing the widget: Robolectric hands an explicit widget-update
        // broadcast to every provider whose filter matches, so the quick-action providers would
        // redraw this widget id too.)
        val today = DailyAyahRepository.getAyahOfDate(Date())
        shadowOf(Looper.getMainLooper()).idle()

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // createWidget instantiates the provider and runs its update for the new id, which fills
        // the view read below.
        val id = widgets.createWidget(DailyAyahWidget::class.java, R.layout.widget_daily_ayah)
        val view = widgets.getViewFor(id)
                assertEquals(today.originalText, view.findViewById<TextView>(R.id.ayah).text.toString())
        // today.text is expected in the translation field, alongside the original text and the
        // reference.
        assertEquals(today.text, view.findViewById<TextView>(R.id.translation).text.toString())
        assertEquals(today.reference, view.findViewById<TextView>(R.id.reference).text.toString())
    }

    @Test
    fun theIndexShortcutOpensTheIndex() {
        // The shortcuts come from an earlier run, which showed the policy.
        SettingsManager.General.setPolicyShown(true)
        // After the update, the index shortcut is looked up among the dynamic shortcuts by id;
        // first throws if it is absent.
        ShortcutUpdater.updateShortcuts(false, app)
        val shortcut = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts
            .first { it.id == "net.cyteria.quran_persian.shortcut.index" }

        // The launcher starts the splash with the shortcut's intent; it hands the action on.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, shortcut.intent).setup().get()
        // Waits out the splash delay in real time and also advances the main looper by two
        // seconds, so the splash's hand-off has run before its next started activity is read.
        Thread.sleep(launch.splashDelay.toLong())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The reader is built from the splash's intent, so it receives whatever the splash passed
        // on from the shortcut.
        val reader = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // Without any click, the reader must already have started the index activity for a result.
        val opened = shadowOf(reader).nextStartedActivityForResult
        assertEquals("net.cyteria.quran.view.activity.IndexActivity", opened.intent.component!!.className)
    }
}
