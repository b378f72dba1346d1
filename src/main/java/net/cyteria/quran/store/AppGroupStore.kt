/*
 * Holds state shared with the home-screen widgets and sends widget refresh broadcasts. Values live
 * in a Kotpref preference file named by groupId, and each one has an in-memory copy in
 * sharedUserDefaults. The public getters return the copy when it is set; otherwise they read the
 * stored value, cache it and return it. Once a copy is filled it is never re-read from storage, so
 * writers must update both, as setRecitationInfo does. updateAllWidgets sends an update broadcast
 * to each widget provider class.
 */
package net.cyteria.quran.store

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import com.chibatching.kotpref.KotprefModel
import com.chibatching.kotpref.gsonpref.gsonPref
import app.model.Language
import net.cyteria.quran.App
import net.cyteria.quran.widget.DailyAyahWidget
import net.cyteria.quran.widget.DailyAyahWidgetOnlyAyah
import net.cyteria.quran.widget.DailyAyahWidgetOnlyTranslation
import net.cyteria.quran.widget.QuickActionsSmallWidget
import net.cyteria.quran.widget.QuickActionsWidget
import app.quran.Annotation
import app.audio.CalendarMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppGroupStore {

    /**
     * Evaluated once when the object is first used; the name also serves as kotprefName, so each
     * calendar mode keeps a separate store.
     */
    val groupId: String = when (CalendarMode.current) {
        CalendarMode.Arabic -> "group.net.cyteria.quran_ra_arabic"
        CalendarMode.Persian -> "group.net.cyteria.quran_ra_persian"
        CalendarMode.English -> "group.net.cyteria.quran_ra_english"
    }

    object sharedUserDefaults : KotprefModel() {

        /**
         * Parses the stored LastUpdateDate string in dailyAyahsDate; the instance is shared, and
         * SimpleDateFormat keeps mutable state while parsing.
         */
        @JvmField var ISO_8601_24H_FULL_FORMAT = SimpleDateFormat("MMM dd, yyyy 'at' HH:mm:ss a", Locale.US)
        private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

        // In-memory copies of the stored values
        @JvmField var lastUpdateDate: Date? = null
        @JvmField var dailyAyahs: List<Annotation>? = null
        var languageId: Int? = null
        var isPlaying: Boolean? = null
        var lastPlayInfo: String? = null
        var recitationInfo: String? = null

        var lastUpdateDateUserData by stringPref(key = "LastUpdateDate")
        /**
         * Until something is stored, reads yield a one-element list holding a placeholder
         * Annotation of zeros and empty strings, not an empty list.
         */
        var dailyAyahsUserData by gsonPref(listOf(Annotation(0, "", "", 0, "")), "DailyAyahs")
        /**
         * The default language follows the calendar mode; for example, Persian mode stores
         * Language.Persian's code until another value is written.
         */
        var languageIdUserData by intPref(when (CalendarMode.current) {
            CalendarMode.Arabic -> Language.Arabic
            CalendarMode.Persian -> Language.Persian
            CalendarMode.English -> Language.English
        }.code, "LanguageId")
        var isPlayingUserData by booleanPref(false, "IsPlaying")
        var lastPlayInfoUserData by stringPref("", "LastPlayInfo")
        var recitationInfoUserData by stringPref("", "RecitationInfo")

        /**
         * Read through the in-memory copies, which SaveDailyStateTask keeps with the stored ones.
         */
        val dailyAyahsDate: Date?
            get() = lastUpdateDate ?: lastUpdateDateUserData.takeIf { it.isNotEmpty() }
                ?.let { ISO_8601_24H_FULL_FORMAT.parse(it) }?.also { lastUpdateDate = it }
        /**
         * Returns the cached list if set; otherwise it reads the stored list, which may be the
         * placeholder default, and caches it.
         */
        val savedDailyAyahs: List<Annotation>
            get() = dailyAyahs ?: dailyAyahsUserData.also { dailyAyahs = it }

        override val kotprefName: String
            get() = groupId
    }

    val isPlaying: Boolean
        get() {
            val p = sharedUserDefaults
            return p.isPlaying ?: run {
                p.isPlaying = p.isPlayingUserData
                p.isPlayingUserData
            }
        }

    val language: Language
        get() {
            val p = sharedUserDefaults
            // A stored code that Language.fromCode does not recognise falls back to English.
            return Language.fromCode(p.languageId ?: run {
                p.languageId = p.languageIdUserData
                p.languageIdUserData
            }) ?: Language.English
        }

    val lastPlayInfo: String?
        get() {
            val p = sharedUserDefaults
            // An empty stored string is reported as null, so a cleared value and a never-set one
            // look the same to callers.
            return (p.lastPlayInfo ?: run {
                p.lastPlayInfo = p.lastPlayInfoUserData
                p.lastPlayInfoUserData
            }).takeIf { it.isNotEmpty() }
        }

    val recitationInfo: String?
        get() {
            val p = sharedUserDefaults
            return (p.recitationInfo ?: run {
                p.recitationInfo = p.recitationInfoUserData
                p.recitationInfoUserData
            }).takeIf { it.isNotEmpty() }
        }

    fun setRecitationInfo(value: String?) {
        val p = sharedUserDefaults
        // Null is stored as an empty string, which recitationInfo reads back as null; writing the
        // cache as well as storage keeps the getter from returning the old value.
        val newValue = value ?: ""
        p.recitationInfo = newValue
        p.recitationInfoUserData = newValue
    }

    fun updateAllWidgets() {
        sendWidgetUpdate(DailyAyahWidget::class.java)
        sendWidgetUpdate(DailyAyahWidgetOnlyAyah::class.java)
        sendWidgetUpdate(DailyAyahWidgetOnlyTranslation::class.java)
        updateQuickActionsWidgets()
    }

    fun updateQuickActionsWidgets() {
        sendWidgetUpdate(QuickActionsWidget::class.java)
        sendWidgetUpdate(QuickActionsSmallWidget::class.java)
    }

    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to the given provider class with the ids
     * of all its placed widgets; with none placed, the id array is empty.
     */
    fun sendWidgetUpdate(clazz: Class<*>) {
        val context = App.appContext
        val intent = Intent(context, clazz).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, clazz)))
        }
        context.sendBroadcast(intent)
    }
}
