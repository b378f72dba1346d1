/*
 * Sets up the application process at start-up and reacts when the app as a whole moves between
 * foreground and background. onCreate stores the shared context and instance, initializes
 * preferences, networking, analytics, push messaging, SQLCipher and the data stores, then
 * registers the App with ProcessLifecycleOwner. From then on onStop stamps lastCloseDate, and the
 * next onStart reads it to decide whether the four-hour relaunch check applies. Night mode and app
 * locale are re-applied both on foreground and on configuration changes, with nightModeApplied
 * remembering the last theme written.
 */
package net.cyteria.quran

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.flurry.android.FlurryAgent
import com.onesignal.OneSignal

import app.model.Language

import java.io.File
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import app.audio.AudioFiles
import app.audio.CalendarMode
import app.audio.AppNotifications
import app.audio.BackupDirs
import app.audio.LocaleFormatter
import app.audio.Mp3Exporter
import app.audio.ResourceFunctions as ResourceUtils
import com.chibatching.kotpref.Kotpref

import app.context.ContextHolder
import app.handlers.HandlerRegistry
import app.logging.Logger
import com.androidnetworking.AndroidNetworking
import app.tracking.EventTracker
import app.tracking.FlurryTracker

import app.notification.NoOpHandler
import app.notification.ReviewNotificationHandler

import net.cyteria.quran.other.AudioPlayer
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.AyahTimingStyles
import net.cyteria.quran.store.QuranDatabaseHolder as DatabaseHolder
import net.cyteria.quran.store.HizbLoader
import net.cyteria.quran.store.JuzLoader
import net.cyteria.quran.store.LanguageManager
import net.cyteria.quran.store.PageStore
import net.cyteria.quran.store.ReciterStore
import net.cyteria.quran.store.RecitationStore
import net.cyteria.quran.store.ReminderNotifier
import net.cyteria.quran.store.ShortcutUpdater
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.SurahLoader
import net.cyteria.quran.store.TafsirDatabase
import net.cyteria.quran.store.ThemeMode
import net.cyteria.quran.store.ThemeMode2
import net.sqlcipher.database.SQLiteDatabase
import notification.sendLocalBroadcast

import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * Acts as both the Application and a DefaultLifecycleObserver; the observer callbacks fire only
 * after onCreate adds it to the process lifecycle at its very end.
 */
open class App : Application(), DefaultLifecycleObserver {

    companion object {
        /**
         * Assigned at the start of onCreate; reading appContext or instance before that throws
         * UninitializedPropertyAccessException.
         */
        @JvmStatic
        lateinit var appContext: Context
        @JvmStatic
        lateinit var instance: App
        var audioPlayer: AudioPlayer? = null
        var currentActivity: Activity? = null
        var cachedVersion: Int = 0
        var cachedBitmap: Bitmap? = null
        var recitationState: Mp3Exporter? = null
        var syncLock: Any? = null
        /**
         * Picked once, when the companion is first initialized, from CalendarMode.current;
         * oneSignalAppId below is chosen the same way, so a later mode change does not alter
         * either value in this process.
         */
        val flurryApiKey: String =
            when (CalendarMode.current) {
                CalendarMode.Persian -> "YOUR_FLURRY_API_KEY_1"
                CalendarMode.Arabic -> "YOUR_FLURRY_API_KEY_2"
                CalendarMode.English -> "YOUR_FLURRY_API_KEY_3"
            }
        val oneSignalAppId: String =
            when (CalendarMode.current) {
                CalendarMode.Persian -> "YOUR_ONESIGNAL_APP_ID_1"
                CalendarMode.Arabic -> "YOUR_ONESIGNAL_APP_ID_2"
                CalendarMode.English -> "YOUR_ONESIGNAL_APP_ID_3"
            }
    }

    override fun onStart(owner: LifecycleOwner) {
        val context = applicationContext

        // Re-applies the theme only when the device night setting no longer matches what
        // updateNightMode last wrote and the user chose the System base theme.
        if (ResourceUtils.isNightMode(context) != nightModeApplied && SettingsManager.Display.baseTheme == ThemeMode.System) {
            updateNightMode()
        }
        // Re-applies the app language when the resources' locale has drifted from the chosen
        // language, for example after the system locale changed while the app was in the
        // background.
        val appLangCode = appContext.resources.configuration.locale.language
        if (appLangCode != LanguageManager.currentLanguage?.languageTag) {
            LanguageManager.applyLocale(appContext)
        }
        ReminderNotifier.ReminderScheduler.rescheduleAll()

        // Runs on the main thread one second later, after this method has returned.
        // The launcher shortcuts are rebuilt with labels in the language applied above.
        Handler(Looper.getMainLooper()).postDelayed({ ShortcutUpdater.updateShortcuts(false, this) }, 1000)


        // Not forced, so it acts only when the lastCloseDate written by the last onStop is more
        // than four hours old.
        relaunchIfBackgrounded(false)
    }

    /**
     * Runs when the last started activity of the process stops; the stored close date and the
     * broadcast mark the app as backgrounded.
     */
    override fun onStop(owner: LifecycleOwner) {
        ShortcutUpdater.updateShortcuts(
            false,
            this
        )
        SettingsManager.General.lastCloseDate = Date()
        App.sendLocalBroadcast(
            Intent(AppNotifications.appEnteredBackgroundNotification)
        )
    }

    // Brings the launch intent back to the front when MainActivity is the task root but no longer on top
    fun relaunchIfBackgrounded(force: Boolean) {
        // 4 * 1000 * 60 * 60 is 14,400,000 ms, four hours; a close at 08:00 lets a 12:30 start
        // pass, while an 11:00 start does not. force skips this time check.
        if (SettingsManager.General.lastCloseDate.time + (4 * 1000 * 60 * 60) < Date().time || force) {
            val am = this.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val runningTaskInfos = am?.getRunningTasks(1)
            val taskInfo = runningTaskInfos?.firstOrNull()
            // Becomes true when the base activity of the most recent task has a class name
            // containing MainActivity.
            var isRunningInBackground : Boolean = false
            if (am != null
                && runningTaskInfos != null
                && taskInfo != null
                && taskInfo.baseActivity != null && taskInfo.baseActivity!!.className != null) {
                isRunningInBackground = taskInfo.baseActivity!!.className!!.contains("MainActivity")
            }
            // Reads the task list again and checks the top activity; the relaunch happens only
            // when MainActivity is the root but another activity is on top.
            var willBeRunningInBackground : Boolean = false
            if (am != null) {
                val running : List<ActivityManager.RunningTaskInfo>? =
                    am.getRunningTasks(1);
                val ri : ActivityManager.RunningTaskInfo? = running?.firstOrNull()
                    willBeRunningInBackground = ri != null && ri.topActivity != null && ri.topActivity?.className != null
                        && ri.topActivity!!.className!!.contains("MainActivity")
            }
            if (isRunningInBackground && !willBeRunningInBackground) {
                val intent =
                    baseContext.packageManager.getLaunchIntentForPackage(baseContext.packageName)
                intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.removeCategory(Intent.CATEGORY_LAUNCHER)
                startActivity(intent)
            }
        }
    }

    /**
     * Starts false and is written only by updateNightMode, so it records the last theme applied
     * rather than the current device setting.
     */
    var nightModeApplied: Boolean = false

    fun updateNightMode() {
        val ctx = applicationContext
        if (ResourceUtils.isNightMode(ctx)) {
            SettingsManager.Display.theme = ThemeMode2.Night
            nightModeApplied = true
        } else {
            SettingsManager.Display.theme = ThemeMode2.Normal
            nightModeApplied = false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {

        // Falls back to the English tag when no language is selected, then overrides the new
        // configuration's locale on a copy before the framework sees it, so a system locale change
        // does not replace the app language.
        val locale = Locale(
            LanguageManager.currentLanguage?.languageTag ?: Language.English.languageTag
        )
        val config = Configuration(newConfig)
        if (locale.language != config.locale.language) config.setLocale(locale)
        super.onConfigurationChanged(config)
        LanguageManager.applyLocale(appContext)

        val ctx = applicationContext
        if (ResourceUtils.isNightMode(ctx) != nightModeApplied && SettingsManager.Display.baseTheme == ThemeMode.System) {
            updateNightMode()
        }

    }

    override fun onCreate() {


        super<Application>.onCreate()

        // The shared context, instance and preference library are set up before the first
        // SettingsManager access in the relaunch check below.
        appContext = applicationContext
        instance = this
        Kotpref.init(this)
        ContextHolder.context = applicationContext.applicationContext.applicationContext

        //Last Close Date
        relaunchIfBackgrounded(true)
        // Reset to now after the forced check, so the next onStart measures four hours from this
        // launch unless onStop updates it first.
        SettingsManager.General.lastCloseDate = Date()


        val ctx = applicationContext.applicationContext


        // HTTP client with a 10 MB disk cache and 60 s timeouts
        val builder = OkHttpClient().newBuilder()
        builder.cache(Cache(File(ctx.cacheDir, "cache_an"), 10L * 1024 * 1024))
        builder.connectTimeout(60L, TimeUnit.SECONDS)
        builder.readTimeout(60L, TimeUnit.SECONDS)
        builder.writeTimeout(60L, TimeUnit.SECONDS)
        // Fast Android Networking's set-up: every later request goes through this client.
        AndroidNetworking.initialize(ctx, builder.build())


// Theme
        val uiSettings = SettingsManager.Display
        // System follows the device night setting, Dark gives Night; any other case keeps the stored theme.
        if (uiSettings.baseTheme == ThemeMode.System) updateNightMode()
        else if (uiSettings.baseTheme == ThemeMode.Dark) uiSettings.theme = ThemeMode2.Night

// Flurry Analytics
        FlurryAgent.Builder().withLogEnabled(false).build(this, flurryApiKey)

        ResourceUtils.stringCache.listeners.add(EventTracker(applicationContext))

        ResourceUtils.localeCache.listeners.add(FlurryTracker(applicationContext, flurryApiKey))

// SQLCipher (libs)
        SQLiteDatabase.loadLibs(this)

        HandlerRegistry.handlers.add(NoOpHandler())

// OneSignal
        OneSignal.initWithContext(this)
        // Set right after initWithContext, with the id picked when the companion loaded.
        OneSignal.setAppId(
            oneSignalAppId
        )

        OneSignal.setNotificationOpenedHandler(ReviewNotificationHandler(applicationContext))

        OneSignal.sendTag("market",
            "GooglePlay"
        )
        // Uses the English long name of the default zone's standard time; only a name containing
        // Iran adds the IR location tag.
        if (TimeZone.getDefault().getDisplayName(
                false,
                TimeZone.LONG,
                Locale.ENGLISH
            ).contains("Iran")
        ) OneSignal.sendTag("location", "IR")
        // Constructs one WebView and destroys it at once; any exception is swallowed so the rest
        // of start-up still runs.
        try {
            val wv = WebView(this)
            wv.destroy()
        } catch (ex: Exception) {
        }


// Data stores
        try {
            Logger.current().log(Log.INFO, null, "")
            // Naming the object alone forces its initializer to run here, before the loaders that
            // follow; SettingsManager below is touched the same way.
            DatabaseHolder
            // The loaders run in this order inside one try, so an exception in any of them skips
            // the remaining ones and is only logged.
            LanguageManager.loadLanguage()
            AyahStore.loadAyahs()
            PageStore.loadPages()
            SurahLoader.loadSurahs()
            HizbLoader.loadHizbs()
            JuzLoader.loadJuzs()
            AyahTimingStyles.loadTimings()
            RecitationStore.loadRecitations()
            ReciterStore.loadReciters()
            TafsirDatabase.loadSources()
            SettingsManager


        // Has its own try: the app cache directory is deleted and recreated on each launch, and a
        // failure here is logged without skipping the log call that follows.
        try {
            val cache =
                AudioFiles.AppCacheDirs.appCacheDir
            if (cache.exists()) cache.deleteRecursively()
            cache.mkdirs()
        } catch (ex: Exception) {
            Logger.current().log(Log.ERROR, null, ex.localizedMessage ?: "")
        }


            Logger.current().log(Log.INFO, null, "")
        } catch (ex: Exception) {
            Logger.current().log(Log.ERROR, null, ex.localizedMessage ?: "")
        }


// Language setup
        LanguageManager.setLanguage(null)


// Directories
        BackupDirs.getBackupDir().mkdirs()


// App install and version info
        val date = Date()
        // When the stored build version differs from 2307 or this version has no install date, the
        // version becomes 2307 and its date becomes now; installationDate below is set only once.
        if (SettingsManager.General.lastBuildVersion != 2307 || SettingsManager.General.lastVersionInstallationDate == null) {
            if (SettingsManager.General.lastBuildVersion != 2307) SettingsManager.General. lastBuildVersion = 2307
            SettingsManager.General. lastVersionInstallationDate = date
        }
        if (SettingsManager.General.installationDate == null) SettingsManager.General.installationDate = date


// Lifecycle observer
        val processLifecycleOwner = ProcessLifecycleOwner.get()
        // From here on, onStart and onStop of this class run whenever the process enters and
        // leaves the foreground.
        processLifecycleOwner.lifecycle.addObserver(this)
    }


}
