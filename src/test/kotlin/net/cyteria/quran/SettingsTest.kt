/*
 * Drives the settings screen the way a user does, under Robolectric, and checks what each row
 * leaves behind: the theme and language of the next screens, the stored daily-ayah time and its
 * alarm, and a backup restored into cleared user data. Each check opens a fresh SettingsActivity
 * through openSettings, taps a row found by its key string, and then runs the main looper so
 * posted work finishes before asserting. The restore runs off the main thread, so confirmRestore
 * polls for its dialogs rather than idling once.
 */
package net.cyteria.quran

import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.audio.resolveThemeColor
import app.model.Bookmark
import app.model.BookmarkType
import app.model.Language
import app.model.ParcelableTafsirNote
import app.ui.ThemePickerFragment
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran.store.LanguageManager
import net.cyteria.quran.store.NoteStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.view.activity.AppBarActivity
import net.cyteria.quran.view.activity.SettingsActivity
import net.cyteria.quran.view.fragment.PreferencesFragment
import net.cyteria.quran_persian.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs every task queued on the main looper. Clicks and dialogs post their work there, so each
     * step must idle before its result can be checked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The settings screen as MainActivity opens it. */
    private fun openSettings(intent: Intent = Intent(context, SettingsActivity::class.java)): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get().also { idle() }

    private fun SettingsActivity.settings() =
        supportFragmentManager.fragments.first { it is PreferencesFragment } as PreferencesFragment

    /**
     * The !! makes a missing preference key fail the test at the lookup.
     */
    private fun PreferenceFragmentCompat.row(key: Int): Preference = findPreference(getString(key))!!

    /**
     * A dark theme is taken to be one whose colorBackground resolves to opaque black; any other
     * color counts as light.
     */
    private fun isDark(activity: Activity) = activity.resolveThemeColor(R.attr.colorBackground) == 0xFF000000.toInt()

    /** Taps the theme row, then a choice on the theme picker that it opens. */
    private fun chooseTheme(settings: SettingsActivity, choice: Int) {
        settings.settings().row(R.string.key_preference_baseTheme).performClick()
        // The theme row does not change anything itself: it starts AppBarActivity, whose
        // "viewType" extra must name the theme picker.
        val pickerIntent = shadowOf(settings).nextStartedActivity
        assertEquals(AppBarActivity.ViewType.ThemePicker, pickerIntent.getParcelableExtra<AppBarActivity.ViewType>("viewType"))
        val host = Robolectric.buildActivity(AppBarActivity::class.java, pickerIntent).setup().get()
        // The picker fragment is used if the host attached one during setup; otherwise the test
        // adds one itself so the choice rows exist.
        val picker = host.supportFragmentManager.fragments.firstOrNull { it is ThemePickerFragment } as ThemePickerFragment?
            ?: ThemePickerFragment().also {
                host.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
            }
        picker.row(choice).performClick()
        idle()
        // A choice closes the picker, so the host must be finishing.
        assertTrue(host.isFinishing)
    }

    @Test
    fun themeAndLanguageRowsChangeTheNextScreens() {
        // Dark: the next screen is dark.
        chooseTheme(openSettings(), R.string.key_preference_baseTheme_dark)
        // The theme is read when a screen is created, so the check opens a new settings screen
        // instead of reusing the old one.
        assertTrue(isDark(openSettings()))

        // System follows the system's night mode.
        RuntimeEnvironment.setQualifiers("+notnight")
        chooseTheme(openSettings(), R.string.key_preference_baseTheme_system)
        assertTrue(!isDark(openSettings()))
        RuntimeEnvironment.setQualifiers("+night")
        chooseTheme(openSettings(), R.string.key_preference_baseTheme_system)
        assertTrue(isDark(openSettings()))
        RuntimeEnvironment.setQualifiers("+notnight")

        // Language: the second row switches to English, the screen restarts in it.
        val settings = openSettings()
        // After the language row is clicked, the settings screen finishes with RESULT_OK and
        // starts a new SettingsActivity; that screen is opened from the started intent to check
        // its locale.
        settings.settings().row(R.string.key_preference_language2).performClick()
        idle()
        assertEquals(Language.English, LanguageManager.currentLanguage)
        assertEquals("en", Locale.getDefault().language)
        assertTrue(settings.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        val restarted = shadowOf(settings).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, restarted.component!!.className)
        assertEquals("en", openSettings(restarted).resources.configuration.locales[0].language)
    }

    @Test
    fun dailyAyahTimeIsStoredAndTheAlarmSetAtIt() {
        val settings = openSettings()
        settings.settings().row(R.string.key_preference_notificationDailyAyahTime).performClick()
        idle()
        // Clicking the time row shows a TimePickerDialog. Setting 6:40 and pressing OK both stores
        // the time and schedules the alarm.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(6, 40)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(6, SettingsManager.Notification.todayTime.hour)
        assertEquals(40, SettingsManager.Notification.todayTime.minute)
        // The daily-ayah alarm is found by the "requestCode" extra of 100 in its pending intent.
        // The first alarm without that extra throws instead of returning a wrong one.
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .first { shadowOf(it.operation).savedIntent.getIntExtra("requestCode", 0) == 100 }
        // The trigger time is read in the local time zone, so an alarm set for 6:40 local time
        // reads back as hour 6, minute 40.
        val fires = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(6, fires.get(Calendar.HOUR_OF_DAY))
        assertEquals(40, fires.get(Calendar.MINUTE))
    }

    /**
     * Confirms the restore alert, then waits for the restore that runs off the main thread: its
     * progress HUD, then the success HUD or the error dialog, which is returned.
     */
    private fun confirmRestore(): Dialog {
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        val shown = ShadowDialog.getShownDialogs().size
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Each pass idles and then sleeps for 25 ms, for at most 200 passes, which is about 5
        // seconds. It stops early once two more dialogs have shown: the progress HUD, then either
        // the success HUD or the error dialog. If the wait times out, the latest dialog is
        // returned anyway.
        for (i in 0 until 200) {
            idle()
            if (ShadowDialog.getShownDialogs().size >= shown + 2) break
            Thread.sleep(25)
        }
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun backupRestoresClearedUserDataAndABrokenFileEndsInTheErrorDialog() {
        // One bookmark and one note are placed on the first ayah, so the restore can be checked by
        // finding exactly these again.
        val ayah = AyahStore.ayahs.first()
        BookmarkStore.setAyahBookmark(Bookmark(null, BookmarkType.Bookmark, Date(), ayah.id))
        NoteStore.addNote(ParcelableTafsirNote(null, Date(), ayah.id, "note"))

        // Back up: the zip is shared from the backup folder.
        val settings = openSettings()
        settings.settings().row(R.string.key_preference_createBackup).performClick()
        // The backup row starts a chooser. The share intent is nested in its EXTRA_INTENT, and
        // that intent's EXTRA_STREAM names the zip inside the cache backup folder.
        val share = shadowOf(settings).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val shared = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val zip = File(File(context.cacheDir, "net.cyteria.quran/Backup"), shared.lastPathSegment!!)
        // The user keeps the backup outside the app's folder.
        val kept = zip.copyTo(File(context.filesDir, zip.name), true)

        BookmarkStore.getAyahBookmarks().forEach { BookmarkStore.removeAyahBookmark(it) }
        NoteStore.getNotes().forEach { NoteStore.deleteNote(it) }
        assertTrue(BookmarkStore.getAyahBookmarks().isEmpty())

        // Restore: pick the file in the chooser, confirm.
        settings.settings().row(R.string.key_preference_restoreBackup).performClick()
        val chooser = shadowOf(settings).nextStartedActivity
        // The chooser's result is delivered as if the user had picked the copied file; idling then
        // shows the restore confirmation alert.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(kept)))
        idle()
        confirmRestore()
        assertEquals(listOf(ayah.id), BookmarkStore.getAyahBookmarks().map { it.idAyah })
        assertEquals(listOf("note"), NoteStore.getNotes().map { it.text })

        // A file that isn't a backup, opened with the app.
        val broken = File(context.filesDir, "broken.bqp").apply { writeText("not a backup") }
        // Opening settings with an ACTION_VIEW intent for the file brings up the same confirmation
        // alert, and confirming it leads to the error dialog.
        openSettings(Intent(Intent.ACTION_VIEW, Uri.fromFile(broken)))
        val error = confirmRestore() as AlertDialog
        assertEquals("Error Restoring Backup", error.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
    }
}
