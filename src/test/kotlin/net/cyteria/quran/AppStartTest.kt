/*
 * Checks under Robolectric that start-up loads the shipped databases into the in-memory stores,
 * and that leaving and returning to the reader applies the app's rules on return. The second test
 * fakes a task list, records a close date by leaving, then backdates that date before each return.
 * It expects no started activity after a 3 h gap, but a started activity and the Night theme after
 * a 5 h gap under the night qualifier.
 */
package net.cyteria.quran

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.HizbLoader
import net.cyteria.quran.store.JuzLoader
import net.cyteria.quran.store.PageStore
import net.cyteria.quran.store.RecitationStore
import net.cyteria.quran.store.ReciterStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.SurahLoader
import net.cyteria.quran.store.TafsirDatabase
import net.cyteria.quran.store.ThemeMode
import net.cyteria.quran.store.ThemeMode2
import net.cyteria.quran.view.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.Date

/**
 * The lifecycle test runs first: androidx.startup sets up ProcessLifecycleOwner once per JVM, and
 * Robolectric keeps that static state (and its first App) across a class's tests.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AppStartTest {
    /**
     * Read on every access rather than stored, so each test sees the application Robolectric
     * created for it.
     */
    private val app: App get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun startUpFillsTheStoresFromTheShippedDatabases() {
        // These counts are the fixed totals of the shipped Quran data: 6236 ayahs, 604 pages, 30
        // juz and 240 hizbs.
        assertEquals(6236, AyahStore.ayahs.size)
        assertEquals(604, PageStore.pages.size)
        assertEquals(30, JuzLoader.juzs.size)
        assertEquals(240, HizbLoader.hizbs.size)
        val fatihah = SurahLoader.surahs.first { it.index == 1 }
        assertEquals("Al-Fatihah", fatihah.nameEN)
        assertEquals(7, fatihah.ayahs.size)
        assertTrue(RecitationStore.allRecitations.isNotEmpty())
        assertTrue(ReciterStore._allReciters.isNotEmpty())
        assertTrue(TafsirDatabase.tafsirSources.isNotEmpty())
        // Only error-level entries under the tag "Quran" fail the test; warnings and other tags
        // pass.
        assertTrue(ShadowLog.getLogs().none { it.type >= android.util.Log.ERROR && it.tag == "Quran" })
    }

    @Test
    fun leavingTheReaderAndComingBackRunsTheAppsRules() {
        val reader = readerController()
        // Robolectric keeps no task list: the reader is the task's base, another screen its top.
        val task = ActivityManager.RunningTaskInfo().apply {
            baseActivity = ComponentName(app, "net.cyteria.quran.view.activity.MainActivity")
            topActivity = ComponentName(app, "net.cyteria.quran.view.activity.TafsirActivity")
        }
        // The shadow ActivityManager returns this list, so code that asks for running tasks sees
        // the reader as the base and TafsirActivity on top.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(task))
        val shadowApp = shadowOf(app)
        // Cleared so the nextStartedActivity checks below only see activities started after
        // leaving.
        shadowApp.clearNextStartedActivities()
        SettingsManager.Display.setBaseTheme(ThemeMode.System)

        leave(reader)
        // Leaving records the close date; the check allows up to one minute between that and now.
        assertTrue(System.currentTimeMillis() - SettingsManager.General.getLastCloseDate().time < 60_000L)
        // 3 × 3,600,000 = 10,800,000 ms before now.
        SettingsManager.General.setLastCloseDate(Date(System.currentTimeMillis() - 3 * 3600_000L))
        // Back as Android brings a stopped activity back: onRestart, onStart, onResume.
        reader.restart().resume()
        assertNull(shadowApp.nextStartedActivity)

        leave(reader)
        // 5 × 3,600,000 = 18,000,000 ms before now, together with the +night qualifier.
        SettingsManager.General.setLastCloseDate(Date(System.currentTimeMillis() - 5 * 3600_000L))
        RuntimeEnvironment.setQualifiers("+night")
        reader.restart().resume()
        assertNotNull(shadowApp.nextStartedActivity)
        assertEquals(ThemeMode2.Night, SettingsManager.Display.theme)
    }

    /** The process counts as left once its last activity has been stopped for a moment (0.7 s). */
    private fun leave(reader: ActivityController<MainActivity>) {
        reader.pause().stop()
        // One second of main-looper time passes the 0.7 s wait, so the process counts as left
        // before the next restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
