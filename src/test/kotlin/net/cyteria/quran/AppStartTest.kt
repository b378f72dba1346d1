package net.cyteria.quran

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app: App get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun startUpFillsTheStoresFromTheShippedDatabases() {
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
        assertTrue(ShadowLog.getLogs().none { it.type >= android.util.Log.ERROR && it.tag == "Quran" })
    }

    @Test
    fun nightModeFollowsTheSystemOnlyWhenTheBaseThemeIsSystem() {
        RuntimeEnvironment.setQualifiers("+night")
        SettingsManager.Display.setBaseTheme(ThemeMode.Light)
        app.onStart(ProcessLifecycleOwner.get())
        assertEquals(ThemeMode2.Normal, SettingsManager.Display.theme)

        SettingsManager.Display.setBaseTheme(ThemeMode.System)
        RuntimeEnvironment.setQualifiers("+notnight")
        app.onStart(ProcessLifecycleOwner.get())
        RuntimeEnvironment.setQualifiers("+night")
        app.onStart(ProcessLifecycleOwner.get())
        assertEquals(ThemeMode2.Night, SettingsManager.Display.theme)
    }

    @Test
    fun relaunchesOnlyAfterFourHoursAway() {
        val task = ActivityManager.RunningTaskInfo().apply {
            baseActivity = ComponentName(app, "net.cyteria.quran.view.activity.MainActivity")
            topActivity = ComponentName(app, "net.cyteria.quran.view.activity.TafsirActivity")
        }
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setTasks(listOf(task))
        val shadowApp = shadowOf(app)
        shadowApp.clearNextStartedActivities()

        SettingsManager.General.setLastCloseDate(Date(System.currentTimeMillis() - 3 * 3600_000L))
        app.relaunchIfBackgrounded(false)
        assertNull(shadowApp.nextStartedActivity)

        SettingsManager.General.setLastCloseDate(Date(System.currentTimeMillis() - 5 * 3600_000L))
        app.relaunchIfBackgrounded(false)
        assertNotNull(shadowApp.nextStartedActivity)

        // Leaving the app stores the close date the rule measures from.
        app.onStop(ProcessLifecycleOwner.get())
        assertTrue(System.currentTimeMillis() - SettingsManager.General.getLastCloseDate().time < 60_000L)
    }
}
