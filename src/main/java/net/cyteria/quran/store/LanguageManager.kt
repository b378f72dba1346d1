/*
 * Holds the current language, picks it at startup from stored settings and CalendarMode.current,
 * and applies it to the locale, resources and font setup. loadLanguage must run first: it fills
 * allLanguages and makes the first setLanguage call, which only sets and applies the language.
 * Later changes also write the id to SettingsManager, post a save to AppGroupStore on the main
 * looper and broadcast a language change notification.
 */
package net.cyteria.quran.store

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.audio.LanguageNotifications
import app.audio.CalendarMode
import app.audio.LocaleFormatter
import app.model.Language
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import net.cyteria.quran.App
import net.cyteria.quran_persian.R
import java.util.Locale
import notification.sendLocalBroadcast

/**
 * Manages language preferences for the Quran app
 * Handles switching between Arabic, English and Persian languages
 */
object LanguageManager {
    /**
     * Null until the first setLanguage call; while null, applyLocale falls back to English.
     */
    var currentLanguage: Language? = null

    /**
     * The calendar of the current language: Arabic the hijri, Persian the solar hijri, any other
     * the Gregorian.
     */
    val currentLanguageCalendar: CalendarMode
        get() = when (currentLanguage) {
            Language.Arabic -> CalendarMode.Arabic
            Language.Persian -> CalendarMode.Persian
            else -> CalendarMode.English
        }
    /**
     * Filled only by loadLanguage; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var allLanguages: List<Language>

    /**
     * Get available languages based on calendar mode
     */
    fun availableLanguages(): List<Language> {
        return when (CalendarMode.current) {
            CalendarMode.Persian -> listOf(Language.Persian, Language.English)
            CalendarMode.Arabic -> listOf(Language.Arabic, Language.English)
            CalendarMode.English -> listOf(Language.English)
        }
    }

    /**
     * Get default language based on calendar mode
     */
    private fun defaultLanguage(): Language {
        return when (CalendarMode.current) {
            CalendarMode.Persian -> Language.Persian
            CalendarMode.Arabic -> Language.Arabic
            CalendarMode.English -> Language.English
        }
    }

    /**
     * Set current language and notify observers
     */
    fun setLanguage(newLanguage: Language?) {
        val oldLanguage = this.currentLanguage
        // First assignment, reached from loadLanguage: the value is only set and applied, with
        // nothing saved or broadcast; a null here leaves the language null and the locale English.
        if (oldLanguage == null) {
            this.currentLanguage = newLanguage
            applyLocale(App.appContext)
        }
        else if (oldLanguage != newLanguage && newLanguage != null) {
            // Passing the same language, or null, once one is set does nothing. The settings write
            // is skipped when the cached id already matches.
            if (SettingsManager.General.currentLanguageIdCache != newLanguage.code) {
                SettingsManager.General.currentLanguageIdCache = newLanguage.code
                SettingsManager.General.setCurrentLanguageId(newLanguage.code)
            }
            // Posted to the main looper, so when called on the main thread the shared-defaults
            // save runs after the locale update and broadcast below.
            Handler(Looper.getMainLooper()).post {
                saveLanguage(newLanguage)
            }

            this.currentLanguage = newLanguage
            applyLocale(App.appContext)

            App.sendLocalBroadcast(Intent(LanguageNotifications.languageChangeNotification))
        }
    }

    /**
     * Load language from settings
     */
    fun loadLanguage() {
        allLanguages = listOf(
            Language.Arabic,
            Language.English,
            Language.Persian
        )

        // With no cached id, the stored id is read, cached, then read a second time for the value.
        val code = SettingsManager.General.currentLanguageIdCache ?: run {
            SettingsManager.General.currentLanguageIdCache = SettingsManager.General.getCurrentLanguageId()
            SettingsManager.General.getCurrentLanguageId()
        }

        val language = allLanguages.find { it.code == code }
        // Example: a stored Arabic code while CalendarMode.current is Persian is not available, so
        // the default, Persian, is chosen.
        if (language != null && availableLanguages().contains(language)) {
            setLanguage(language)
        } else {
            setLanguage(defaultLanguage())
        }
    }

    /**
     * Save language to settings
     */
    private fun saveLanguage(newValue: Language) {
        val language = Language.fromCode(newValue.code) ?: defaultLanguage()

        // Both keys are written only when languageId differs, but the widgets are refreshed on
        // every save.
        if (AppGroupStore.sharedUserDefaults.languageId != language.code) {
            AppGroupStore.sharedUserDefaults.languageId = language.code
            AppGroupStore.sharedUserDefaults.languageIdUserData = language.code
        }
        AppGroupStore.updateQuickActionsWidgets()
    }

    /**
     * Apply the selected locale to the application context
     */
    fun applyLocale(context: Context) {
        // Determine desired locale
        val languageTag = currentLanguage?.languageTag ?: Language.English.languageTag
        // Also replaces the JVM-wide default locale, so anything using Locale.getDefault() follows
        // the language.
        val locale = Locale(languageTag)
        Locale.setDefault(locale)

        // applying to current
        run {
            val resources = context.resources
            val config = resources.configuration
            config.setLocale(locale)
            resources.updateConfiguration(config, resources.displayMetrics)
        }

        if (App.appContext != context) {
            // Also apply to app context to keep consistent behavior
            run {
                val resources = App.appContext.resources
                val config = resources.configuration
                config.setLocale(locale)
                resources.updateConfiguration(config, resources.displayMetrics)
            }
        }

        val calligraphyConfig = CalligraphyConfig.Builder().setDefaultFontPath(LocaleFormatter.Fonts.regularFontPath).setFontAttrId(R.attr.fontPath).build()

        // ViewPump.init installs a new global instance on every call, with Calligraphy's default
        // font and the fontPath attribute.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(CalligraphyInterceptor(calligraphyConfig))
                .build()
        )
    }
}
