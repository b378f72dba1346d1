/*
 * Keeps the app's user settings in grouped singleton models. Each model persists through Kotpref
 * delegates, and every model returns the same kotprefName, so all of them write to one shared
 * preferences file. Each setting pairs a private stored value with an in-memory cache: a read
 * returns the cache, or loads from storage and usually fills the cache, and a setter writes both.
 * Many setters return early when the cache already equals the new value, and after storing they
 * send a local broadcast intent. Stored ids are turned back into ayahs, recitations, translations
 * and enum cases through lookups, with defaults when a lookup fails. Dates and times are stored as
 * text through the two shared formatters at the end of the outer object.
 */
package net.cyteria.quran.store

import app.logging.Logger
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.CalendarMode
import app.audio.ResourceFunctions as ResourceUtils
import app.audio.LocaleFormatter
import app.audio.NoOpFlag
import app.audio.SettingsNotifications
import com.chibatching.kotpref.KotprefModel
import com.chibatching.kotpref.gsonpref.gsonPref
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import app.model.AnalyticsEvent
import app.model.Language
import app.model.Translation
import net.cyteria.quran.App
import net.cyteria.quran.other.AudioPlayer
import net.cyteria.quran.view.activity.MainActivity.DisplayMode
import notification.sendLocalBroadcast
import app.quran.Ayah
import app.quran.Page
import app.recitation.Track.Segment.PauseDuration
import app.recitation.Recitation

private fun NoOpFlag.check() = noOp
/**
 * Lets the code below write App.context for the application context held in App.appContext.
 */
private val App.Companion.context get() = App.appContext

object SettingsManager {
    /**
     * Display settings: auto-lock, the chosen base theme, and the concrete theme derived from it.
     * The concrete theme lives only in themeCache, so each process starts from Normal until
     * setTheme or setBaseTheme runs.
     */
    object Display : KotprefModel() {
        private var baseThemeCache: ThemeMode? = null
        private var autoLockDisabledCache: Boolean? = null
        private var themeCache: ThemeMode2? = null

        /**
         * Defaults to true, so auto-lock counts as disabled until the stored value says otherwise.
         */
        private var isAutoLockDisabledUserData by booleanPref(default = true, key = ".IsAutoLockDisabled")
        private var baseThemeKeyUserData by intPref(default = 0, key = ".BaseTheme")
        private var themeKeyUserData by intPref(default = 0, key = ".Theme")

        /**
         * Reads storage once, then serves the cached value for the rest of the process.
         */
        val isAutoLockDisabled: Boolean
            get() = autoLockDisabledCache ?: loadAutoLockDisabled().also { autoLockDisabledCache = it }

        var theme: ThemeMode2
            get() = themeCache ?: ThemeMode2.Normal.also { themeCache = it }
            /**
             * JvmName keeps this property setter's JVM name apart from the setTheme(ThemeMode2)
             * function below, whose JVM signature it would otherwise share.
             */
            @JvmName("assignTheme") set(value) = setTheme(value)
        /**
         * The property getter already compiles to getTheme(), so the function form is renamed
         * themeOf on the JVM.
         */
        @JvmName("themeOf") fun getTheme() = theme

        /**
         * Picks the first ThemeMode whose value equals the stored int, and a stored number that
         * matches no case yields System. The result is cached, so the enum scan runs once per
         * process.
         */
        val baseTheme: ThemeMode
            get() = baseThemeCache ?: (ThemeMode.values().firstOrNull { it.value == baseThemeKeyUserData } ?: ThemeMode.System).also { baseThemeCache = it }
        @JvmName("baseThemeOf") fun getBaseTheme() = baseTheme

        private fun loadAutoLockDisabled() = isAutoLockDisabledUserData

        /**
         * Derives and applies the concrete theme even when the base theme is unchanged, so
         * choosing System again re-reads the device's night mode. Example: System on a device in
         * night mode gives Night, which is broadcast only if it differs from the current theme.
         * Only after that does the early return skip storing an unchanged base theme.
         */
        fun setBaseTheme(value: ThemeMode) {
            val theme = when (value) {
                ThemeMode.System -> if (ResourceUtils.isNightMode(App.context)) ThemeMode2.Night else ThemeMode2.Normal
                ThemeMode.Light -> ThemeMode2.Normal
                ThemeMode.Dark  -> ThemeMode2.Night
            }
            setTheme(theme)
            if (baseThemeCache != null && baseThemeCache == value) return
            baseThemeCache = value
            baseThemeKeyUserData = value.value
        }

        fun setTheme(value: ThemeMode2) {
            // Skips both the cache write and the broadcast for an equal value. While no theme has
            // been read or set, the cache is null and the call proceeds.
            if (themeCache != null && themeCache == value) return
            themeCache = value
            // The intent carries no extras, so receivers have to read the new value back from
            // Display.
            val intent = Intent(SettingsNotifications.themeChangedNotification)
            App.sendLocalBroadcast(intent)
        }

        /**
         * Every model in this object returns this same name, so they share one preferences file
         * and their keys must not collide.
         */
        override val kotprefName: String
            get() = "SettingsManager"

        /** The model itself, as the screens name it (Display.instance.theme). */
        val instance: Display get() = this
    }

    /**
     * Reader position: the current ayah, stored by id, plus the previous page.
     */
    object Quran : KotprefModel() {
        /**
         * Ayah 1 is the fallback position. It feeds the default of the delegate below, and that
         * default is evaluated when Quran initializes. So this lookup runs on first access to
         * Quran, and a missing ayah 1 logs and throws, which fails that initialization.
         */
        private val defaultAyah = lazy {
            AyahStore.getAyah(1) ?: run {
                Logger.get().log(6, null, "Could not find the default Ayah")
                throw Exception()
            }
        }

        private var currentAyahCache: Ayah? = null
        @JvmField var previousPageCache: Page? = null
        /**
         * The default is the id of the fallback ayah from the lazy above, not a fixed number.
         */
        private var currentAyahUserData by intPref(default = defaultAyah.value.id, key = ".CurrentAyahId")
        var previousPageUserData by intPref(default = 1, key = ".PreviousPage")

        /**
         * Returns the cache if set, and otherwise loads from the stored id.
         */
        val currentAyah: Ayah
            get() = currentAyahCache ?: loadCurrentAyah()

        /** The reader's current ayah by id; setting it stores the id and refreshes the cache. */
        var currentAyahId: Int
            get() = currentAyah.id
            set(value) {
                currentAyahUserData = value
                // The lookup result is cached even when it is null. In that case the next read
                // goes back through loadCurrentAyah and falls to the default.
                currentAyahCache = AyahStore.getAyah(value)
            }

        /**
         * Only a found ayah is cached. When the stored id matches nothing, the default ayah is
         * returned without caching, so each later read repeats the lookup until a valid id is set.
         */
        private fun loadCurrentAyah(): Ayah = currentAyahUserData.let {
            AyahStore.getAyah(it)?.also { ayah -> currentAyahCache = ayah } ?: defaultAyah.value
        }

        override val kotprefName: String
            get() = "SettingsManager"
    }

    /**
     * Notification settings: on/off flags and times of day for the today, daily-reminder and
     * reminder notifications. Times are stored as text in timeFormat and parsed on first read.
     * None of these setters sends a broadcast.
     */
    object Notification : KotprefModel() {
        private var dailyReminderCache: Boolean? = null
        @JvmField var dailyReminderTimeCache: TimeOfDay? = null
        private var reminderCache: Boolean? = null
        private var reminderTimeCache: TimeOfDay? = null
        private var todayCache: Boolean? = null
        @JvmField var todayTimeCache: TimeOfDay? = null

        private var todayUserData by booleanPref(default = true, key = ".Today")
        /**
         * Nullable text, so a fresh install has no time stored and the getters fall back to their
         * defaults.
         */
        var todayDateComponentsUserData by nullableStringPref(key = "Notification.TodayDateComponents")
        private var dailyReminderUserData by booleanPref(default = false, key = ".DailyReminder")
        var dailyReminderDateComponentsUserData by nullableStringPref(key = "Notification.DailyReminderDateComponents")
        private var reminderUserData by booleanPref(default = true, key = ".Reminder")
        private var reminderDateComponentsUserData by nullableStringPref(key = "Notification.ReminderDateComponents")

        val isDailyReminder: Boolean
            get() = dailyReminderCache ?: loadDailyReminder().also { dailyReminderCache = it }
        /**
         * Parses the stored text once. When parsing throws, for example because nothing is stored,
         * 20:00 is cached instead.
         */
        val dailyReminderTime: TimeOfDay
            get() = dailyReminderTimeCache ?: try {
                TimeOfDay.parse(dailyReminderDateComponentsUserData, timeFormat).also { dailyReminderTimeCache = it }
            } catch (_: Exception) {
                TimeOfDay(20, 0).also { dailyReminderTimeCache = it }
            }
        private fun loadDailyReminder() = dailyReminderUserData

        val isReminder: Boolean
            get() = reminderCache ?: loadReminder().also { reminderCache = it }
        val reminderTime: TimeOfDay
            get() = reminderTimeCache ?: try {
                TimeOfDay.parse(reminderDateComponentsUserData, timeFormat).also { reminderTimeCache = it }
            } catch (_: Exception) {
                TimeOfDay(20, 30).also { reminderTimeCache = it }
            }
        private fun loadReminder() = reminderUserData
        /**
         * Within Notification, only this setter skips an unchanged value. General.setLastCloseDate
         * calls it to turn the reminder back on.
         */
        fun setReminder(value: Boolean) {
            if (reminderCache != null && reminderCache == value) return
            reminderCache = value
            reminderUserData = value
        }

        val isToday: Boolean
            get() = todayCache ?: loadToday().also { todayCache = it }
        val todayTime: TimeOfDay
            get() = todayTimeCache ?: try {
                TimeOfDay.parse(todayDateComponentsUserData, timeFormat).also { todayTimeCache = it }
            } catch (_: Exception) {
                TimeOfDay(11, 15).also { todayTimeCache = it }
            }
        private fun loadToday() = todayUserData
        /** The same settings in call form, as the preference rows read them. */
        @JvmName("todayTimeOf") fun getTodayTime() = todayTime
        /**
         * These functions are renamed on the JVM because the properties' own getters already
         * compile to getTodayTime, getDailyReminderTime, isToday and isDailyReminder.
         */
        @JvmName("dailyReminderTimeOf") fun getDailyReminderTime() = dailyReminderTime
        @JvmName("isTodayOf") fun isToday() = isToday
        @JvmName("isDailyReminderOf") fun isDailyReminder() = isDailyReminder
        /**
         * Has no equality check, so every call writes the preference.
         */
        fun setToday(value: Boolean) {
            todayCache = value
            todayUserData = value
        }
        /**
         * Converts the time through toDate and formats it with timeFormat, so the stored text
         * holds hours, minutes, seconds and milliseconds. A date whose time is 7:30 becomes
         * 07:30:00.000, the text that todayTime parses after a restart.
         */
        fun setTodayTime(value: TimeOfDay) {
            todayTimeCache = value
            todayDateComponentsUserData = timeFormat.format(value.toDate)
        }
        fun setDailyReminder(value: Boolean) {
            dailyReminderCache = value
            dailyReminderUserData = value
        }
        fun setDailyReminderTime(value: TimeOfDay) {
            dailyReminderTimeCache = value
            dailyReminderDateComponentsUserData = timeFormat.format(value.toDate)
        }

        override val kotprefName: String
            get() = "SettingsManager"
    }

    /**
     * Playback settings for the reciter, translation and tafsir audio, plus rates, repeats, pauses
     * and the last played position. Most setters broadcast playerOptionsChangedNotification or a
     * recitation-specific notification after storing. Rates are stored as floats and read back as
     * doubles.
     */
    object Player : KotprefModel() {
        /**
         * Picks the default reciter id by calendar mode. Like the other defaults below, it is
         * forced when Player initializes because a delegate default reads it. A missing recitation
         * logs and throws.
         */
        private val defaultRecitation = lazy {
            val id = if (CalendarMode.current == CalendarMode.Persian) 1 else 5
            RecitationStore.findRecitation(id) ?: run {
                Logger.get().log(6, null, "Could not find the Recitation")
                throw Exception()
            }
        }

        /**
         * The when covers every calendar mode, so it needs no else branch. A missing recitation
         * throws, as with the reciter default.
         */
        private val defaultRecitationTranslation = lazy {
            val id = when (CalendarMode.current) {
                CalendarMode.English  -> 7
                CalendarMode.Arabic   -> 1
                CalendarMode.Persian  -> 20
            }
            RecitationStore.findRecitation(id) ?: run {
                Logger.get().log(6, null, "Could not find the default Recitation Translation")
                throw Exception()
            }
        }

        private val defaultRecitationTafsir = lazy {
            val id = when (CalendarMode.current) {
                CalendarMode.English  -> 1
                CalendarMode.Arabic   -> 1
                CalendarMode.Persian  -> 3
            }
            RecitationStore.findRecitation(id) ?: run {
                Logger.get().log(6, null, "Could not find the default Recitation Tafsir")
                throw Exception()
            }
        }

        /**
         * Takes the reader's current ayah, so initializing Player also initializes Quran.
         */
        private val defaultLastPlayedAyah = lazy {
            Quran.currentAyah
        }

        private var currentRecitationCache: Recitation? = null
        private var currentRecitationTafsirCache: Recitation? = null
        private var currentRecitationTranslationCache: Recitation? = null
        private var lastPlayedAyahCache: Ayah? = null
        private var lastPlayingModeCache: DisplayMode? = null
        private var pauseDurationCache: PauseDuration? = null
        private var playDuaForSajdahCache: Boolean? = null
        private var playbackRateCache: Double? = null
        private var repeatCountCache: Int? = null
        private var repeatRangeCache: AudioPlayer.PlaybackSequence? = null
        private var repeatRangeCountCache: Int? = null
        private var tafsirPlaybackRateCache: Double? = null
        private var translationPlaybackRateCache: Double? = null
        private var lastPlayDateCache: Date? = null
        private var autoRestAudioOptionsCache: Boolean? = null
        var audioTafsirHistoryCache: List<Map<String, Double>>? = null

        private var currentRecitationUserData by intPref(default = defaultRecitation.value.id, key = "Player.CurrentRecitationQuran")
        private var currentRecitationTranslationUserData by intPref(default = defaultRecitationTranslation.value.id, key = ".CurrentRecitationTranslation")
        private var currentRecitationTafsirUserData by intPref(default = defaultRecitationTafsir.value.id, key = "Player.CurrentRecitationTafsir")
        private var isRecitationPickerNoteShownUserData by booleanPref(default = false, key = "Player.IsRecitationPickerNoteShown")
        private var autoRestAudioOptionsUserData by booleanPref(default = true, key = "Player.AutoRestAudioOptions")
        private var playDuaForSajdahUserData by booleanPref(default = true, key = "Player.PlayDuaForSajdah")
        private var repeatCountUserData by intPref(default = 1, key = "Player.RepeatCount")
        private var repeatRangeUserData by intPref(default = AudioPlayer.PlaybackSequence.Loop.id(), key = "Player.RepeatRange")
        private var repeatRangeCountUserData by intPref(default = 1, key = "Player.RepeatRangeCount")
        private var pauseDurationUserData by intPref(default = PauseDuration.Zero.code(), key = "Player.PauseDuration")
        /**
         * Rates are floats in storage, and the getters convert them to Double through their string
         * form.
         */
        private var playbackRateUserData by floatPref(default = 1.0f, key = "Player.PlaybackRate")
        private var translationPlaybackRateUserData by floatPref(default = 1.0f, key = "Player.TranslationPlaybackRate")
        private var tafsirPlaybackRateUserData by floatPref(default = 1.0f, key = "Player.TafsirPlaybackRate")
        private var lastPlayDateUserData by nullableStringPref(key = "Player.LastPlayDate")
        private var lastPlayedAyahUserData by intPref(default = defaultLastPlayedAyah.value.id, key = ".LastPlayedAyah")
        private var lastPlayingModeUserData by intPref(default = 0, key = "Player.LastPlayingMode")
        /**
         * Stored as JSON through Gson. The default is a list holding one empty map, not an empty
         * list.
         */
        var audioTafsirHistoryUserData by gsonPref<List<Map<String, Double>>>(listOf(emptyMap()), "Player.AudioTafsirHistory")

        val currentRecitation: Recitation
            get() = currentRecitationCache ?: loadCurrentRecitation()

        val currentRecitationTafsir: Recitation
            get() = currentRecitationTafsirCache ?: loadCurrentRecitationTafsir()

        val currentRecitationTranslation: Recitation
            get() = currentRecitationTranslationCache ?: loadCurrentRecitationTranslation()

        val isAutoRestAudioOptions: Boolean
            get() = autoRestAudioOptionsCache ?: loadAutoRestAudioOptions().also { autoRestAudioOptionsCache = it }

        val isPlayDuaForSajdah: Boolean
            get() = playDuaForSajdahCache ?: loadPlayDuaForSajdah().also { playDuaForSajdahCache = it }

        val playbackRate: Double
            get() = playbackRateCache ?: loadPlaybackRate().toString().toDouble().also { playbackRateCache = it }

        val repeatCount: Int
            get() = repeatCountCache ?: loadRepeatCount().also { repeatCountCache = it }

        /**
         * There is no also here because loadRepeatRange fills the cache itself. It leaves the
         * cache null when the stored code is unknown.
         */
        val repeatRange: AudioPlayer.PlaybackSequence
            get() = repeatRangeCache ?: loadRepeatRange()

        val repeatRangeCount: Int
            get() = repeatRangeCountCache ?: loadRepeatRangeCount().also { repeatRangeCountCache = it }

        val tafsirPlaybackRate: Double
            get() = tafsirPlaybackRateCache ?: loadTafsirPlaybackRate().toString().toDouble().also { tafsirPlaybackRateCache = it }

        val translationPlaybackRate: Double
            get() = translationPlaybackRateCache ?: loadTranslationPlaybackRate().toString().toDouble().also { translationPlaybackRateCache = it }

        /** These settings as the audio screens write them (Player.instance.repeatCount = 2). */
        val instance: PlayerSettings get() = PlayerSettings

        private fun loadAutoRestAudioOptions() = autoRestAudioOptionsUserData

        /**
         * Unlike the tafsir and translation loaders, this one applies the Tahdir speed cap. A
         * stored rate of 2.0 with a Tahdir reciter is lowered to 1.5, which setPlaybackRate stores
         * and broadcasts.
         */
        private fun loadCurrentRecitation(): Recitation {
            val id = currentRecitationUserData
            // A missing id returns the default reciter without caching it and without applying the
            // cap.
            val recitation = RecitationStore.findRecitation(id) ?: return defaultRecitation.value
            currentRecitationCache = recitation
            if (recitation.style == Recitation.Style.Tahdir && playbackRate > 1.5) setPlaybackRate(1.5)
            return recitation
        }

        private fun loadCurrentRecitationTafsir(): Recitation {
            val id = currentRecitationTafsirUserData
            return RecitationStore.findRecitation(id)?.also { currentRecitationTafsirCache = it } ?: defaultRecitationTafsir.value
        }

        private fun loadCurrentRecitationTranslation(): Recitation {
            val id = currentRecitationTranslationUserData
            return RecitationStore.findRecitation(id)?.also { currentRecitationTranslationCache = it } ?: defaultRecitationTranslation.value
        }

        val lastPlayedAyah: Ayah
            get() = lastPlayedAyahCache ?: loadLastPlayedAyah()
        private fun loadLastPlayedAyah(): Ayah {
            val id = lastPlayedAyahUserData
            // The fallback is the current ayah captured once when Player initialized, not the
            // reader's position at the time of the read.
            return AyahStore.getAyah(id)?.also { lastPlayedAyahCache = it } ?: defaultLastPlayedAyah.value
        }

        val lastPlayingMode: DisplayMode
            get() = lastPlayingModeCache ?: loadLastPlayingMode()
        /**
         * An unknown stored id caches null and returns Original, so the lookup repeats on each
         * read.
         */
        private fun loadLastPlayingMode(): DisplayMode {
            val mode = lastPlayingModeUserData
            val found = DisplayMode.values().find { it.id == mode }
            lastPlayingModeCache = found
            return found ?: DisplayMode.Original
        }

        fun setLastPlayingMode(value: DisplayMode) {
            lastPlayingModeCache = value
            lastPlayingModeUserData = value.id
        }

        val pauseDuration: PauseDuration
            get() = pauseDurationCache ?: loadPauseDuration()
        /**
         * Codes 0 to 4 name fixed pauses. Codes of 10 or more carry a custom length offset by 10,
         * so 25 decodes to Seconds(15). Codes 5 to 9 and negative codes decode to nothing, which
         * leaves the cache null and returns Zero.
         */
        private fun loadPauseDuration(): PauseDuration {
            val duration = pauseDurationUserData
            val period = when (duration) {
                0 -> PauseDuration.Zero
                1 -> PauseDuration.One
                2 -> PauseDuration.Two
                3 -> PauseDuration.Three
                4 -> PauseDuration.Four
                // Values from 10 upwards store a custom pause length
                in 10..Int.MAX_VALUE -> PauseDuration.Seconds(duration - 10)
                else -> null
            }
            pauseDurationCache = period
            return period ?: PauseDuration.Zero
        }

        private fun loadPlayDuaForSajdah() = playDuaForSajdahUserData

        private fun loadPlaybackRate() = playbackRateUserData

        private fun loadRepeatCount() = repeatCountUserData

        /**
         * Codes 0 to 5 name fixed sequences. A code of 10 or more becomes a multi-ayah sequence
         * whose count is the code minus 10, anchored at ayah 1, so 13 gives MultiAyah(3, ayah 1).
         * If ayah 1 cannot be found, or the code is 6 to 9 or negative, the cache stays null and
         * Loop is returned.
         */
        private fun loadRepeatRange(): AudioPlayer.PlaybackSequence {
            val sequence = repeatRangeUserData
            val range = when (sequence) {
                0 -> AudioPlayer.PlaybackSequence.NoRepeat
                1 -> AudioPlayer.PlaybackSequence.Behind
                2 -> AudioPlayer.PlaybackSequence.Ahead
                3 -> AudioPlayer.PlaybackSequence.Stop
                4 -> AudioPlayer.PlaybackSequence.Loop
                5 -> AudioPlayer.PlaybackSequence.Continuous
                // Values from 10 upwards store a repeat count
                in 10..Int.MAX_VALUE -> AyahStore.getAyah(1)?.let { AudioPlayer.PlaybackSequence.MultiAyah(sequence - 10, it) }
                else -> null
            }
            repeatRangeCache = range
            return range ?: AudioPlayer.PlaybackSequence.Loop
        }

        private fun loadRepeatRangeCount() = repeatRangeCountUserData

        private fun loadTafsirPlaybackRate() = tafsirPlaybackRateUserData

        private fun loadTranslationPlaybackRate() = translationPlaybackRateUserData

        /**
         * Ignores an equal value and any recitation whose kind is not Quran. After storing, it
         * broadcasts the reciter change, then applies the Tahdir cap, then logs the choice to
         * analytics. Because of this order, the reciter broadcast goes out before any options
         * broadcast from setPlaybackRate.
         */
        fun setCurrentRecitation(newValue: Recitation) {
            if (currentRecitationCache != null && currentRecitationCache == newValue) return
            if (newValue.kind != Recitation.Kind.Quran) return
            currentRecitationCache = newValue
            currentRecitationUserData = newValue.id
            val intent = Intent(SettingsNotifications.currentRecitationQuranChangedNotification)
            App.sendLocalBroadcast(intent)
            if (newValue.style == Recitation.Style.Tahdir && playbackRate > 1.5) setPlaybackRate(1.5)
            ResourceUtils.analytics().logEvent(AnalyticsEvent.SelectRecitation(newValue))
        }

        /**
         * Has no kind check and no analytics call, unlike setCurrentRecitation.
         */
        fun setCurrentRecitationTafsir(newValue: Recitation) {
            if (currentRecitationTafsirCache != null && currentRecitationTafsirCache == newValue) return
            currentRecitationTafsirCache = newValue
            currentRecitationTafsirUserData = newValue.id
            val intent = Intent(SettingsNotifications.currentRecitationTafsirChangedNotification)
            App.sendLocalBroadcast(intent)
        }

        fun setCurrentRecitationTranslation(newValue: Recitation) {
            if (currentRecitationTranslationCache != null && currentRecitationTranslationCache == newValue) return
            currentRecitationTranslationCache = newValue
            currentRecitationTranslationUserData = newValue.id
            val intent = Intent(SettingsNotifications.currentRecitationTranslationChangedNotification)
            // Sends through LocalBroadcastManager directly instead of the App extension used by
            // the other setters.
            LocalBroadcastManager.getInstance(App.context).sendBroadcast(intent)
            ResourceUtils.analytics().logEvent(AnalyticsEvent.SelectAudioTranslation(newValue))
        }

        fun setPlayDuaForSajdah(value: Boolean) {
            // Compares with the nullable cache. Before the first read the cache is null, so even
            // an unchanged value is written and broadcast once.
            if (playDuaForSajdahCache == value) return
            playDuaForSajdahCache = value
            playDuaForSajdahUserData = value
            val intent = Intent(SettingsNotifications.playerOptionsChangedNotification)
            App.sendLocalBroadcast(intent)
        }

        /**
         * Stores the rate as a Float. After a restart it is read back through the string
         * conversion in playbackRate.
         */
        fun setPlaybackRate(rate: Double) {
            if (playbackRateCache == rate) return
            playbackRateCache = rate
            playbackRateUserData = rate.toFloat()
            val intent = Intent(SettingsNotifications.playerOptionsChangedNotification)
            App.sendLocalBroadcast(intent)
        }

        fun setPauseDuration(period: PauseDuration) {
            // loadPauseDuration decodes codes 0 to 4 and 10 upward, so a code() outside those
            // ranges reads back as Zero after a restart.
            if (pauseDurationCache == period) return
            pauseDurationCache = period
            pauseDurationUserData = period.code()
            val intent = Intent(SettingsNotifications.playerOptionsChangedNotification)
            App.sendLocalBroadcast(intent)
        }

        fun setRepeatCount(count: Int) {
            if (repeatCountCache == count) return
            repeatCountCache = count
            repeatCountUserData = count
            val intent = Intent(SettingsNotifications.playerOptionsChangedNotification)
            App.sendLocalBroadcast(intent)
        }

        fun setRepeatRange(sequence: AudioPlayer.PlaybackSequence) {
            // The value from id() is decoded again by loadRepeatRange, so it must fall within the
            // codes that loader understands to survive a restart.
            if (repeatRangeCache == sequence) return
            repeatRangeCache = sequence
            repeatRangeUserData = sequence.id()
            val intent = Intent(SettingsNotifications.playerOptionsChangedNotification)
            App.sendLocalBroadcast(intent)
        }

        fun setRepeatRangeCount(count: Int) {
            if (repeatRangeCountCache == count) return
            repeatRangeCountCache = count
            repeatRangeCountUserData = count
            val intent = Intent(SettingsNotifications.playerOptionsChangedNotification)
            App.sendLocalBroadcast(intent)
        }

        fun setTafsirPlaybackRate(rate: Double) {
            if (tafsirPlaybackRateCache == rate) return
            tafsirPlaybackRateCache = rate
            tafsirPlaybackRateUserData = rate.toFloat()
            val intent = Intent(SettingsNotifications.playerOptionsChangedNotification)
            App.sendLocalBroadcast(intent)
        }

        fun setTranslationPlaybackRate(rate: Double) {
            if (translationPlaybackRateCache == rate) return
            translationPlaybackRateCache = rate
            translationPlaybackRateUserData = rate.toFloat()
            val intent = Intent(SettingsNotifications.playerOptionsChangedNotification)
            App.sendLocalBroadcast(intent)
        }

        /**
         * Skips an equal date, and otherwise stores the date as dateFormat text. It sends no
         * broadcast.
         */
        fun setLastPlayDate(date: Date) {
            if (lastPlayDateCache != null && lastPlayDateCache == date) return
            lastPlayDateCache = date
            val dateStr = dateFormat.format(date)
            lastPlayDateUserData = dateStr
        }

        override val kotprefName: String
            get() = "SettingsManager"
    }

    /**
     * Chosen text style, stored as the enum's value. A stored number that matches no style reads
     * back as Farsi, and a change broadcasts currentMushafChangedNotification.
     */
    object Mushaf : KotprefModel() {
        private var currentCache: TextStyle? = null
        private var currentUserData by intPref(default = 1, key = ".Current")

        val current: TextStyle
            get() = currentCache ?: loadCurrent().apply { currentCache = this }
        @JvmName("currentOf") fun getCurrent() = current

        private fun loadCurrent(): TextStyle {
            val style = currentUserData
            return TextStyle.values().firstOrNull { it.value == style } ?: TextStyle.Farsi
        }

        fun setCurrent(value: TextStyle) {
            if (currentCache != null && currentCache == value) return
            currentCache = value
            currentUserData = value.value
            val intent = Intent(SettingsNotifications.currentMushafChangedNotification)
            App.sendLocalBroadcast(intent)
        }

        override val kotprefName: String
            get() = "SettingsManager"
    }

    /**
     * Download prompts and consent flags, each kept as a cached Boolean or count. Only
     * setShouldSaveFilePermanently broadcasts.
     */
    object Download : KotprefModel() {
        /**
         * Gives Java callers the object as a static field.
         */
        @JvmField val instance = this
        private var savePermanentlyAskShownCache: Boolean? = null
        private var downloadManagerNoteCache: Boolean? = null
        private var showRecitationCellularCache: Boolean? = null
        private var showRecitationWiFiCache: Boolean? = null
        private var showTafsirCellularCache: Boolean? = null
        private var showTafsirWiFiCache: Boolean? = null
        private var shouldSaveFilePermanentlyCache: Boolean? = null
        private var initialDownloadAcceptedCache: Boolean? = null
        private var initialDownloadAskCountCache: Int? = null

        private var shouldSaveFilePermanentlyUserData by booleanPref(default = false, key = "Download.ShouldSaveFilePermanently")
        private var savePermanentlyAskShownUserData by booleanPref(default = false, key = "Download.SavePermanentlyAskShown")
        private var isDownloadManagerNoteShownUserData by booleanPref(default = false, key = "Download.IsDownloadManagerNoteShown")
        private var isInitialDownloadAcceptedUserData by booleanPref(default = false, key = "Download.IsInitialDownloadAccepted")
        private var initialDownloadAskCountUserData by intPref(default = 0, key = "Download.InitialDownloadAskCount")
        private var showRecitationDownloadPromptWiFiUserData by booleanPref(default = true, key = "Download.ShowRecitationDownloadPromptWiFi")
        private var showRecitationDownloadPromptCellularUserData by booleanPref(default = true, key = "Download.ShowRecitationDownloadPromptCellular")
        private var showTafsirDownloadPromptWiFiUserData by booleanPref(default = true, key = "Download.ShowTafsirDownloadPromptWiFi")
        private var showTafsirDownloadPromptCellularUserData by booleanPref(default = true, key = "Download.ShowTafsirDownloadPromptCellular")

        val initialDownloadAskCount: Int
            get() = initialDownloadAskCountCache ?: loadInitialDownloadAskCount().also { initialDownloadAskCountCache = it }

        private fun loadInitialDownloadAskCount() = initialDownloadAskCountUserData

        /**
         * Writes through without an equality check. The count is only stored here, and callers
         * supply the incremented value.
         */
        fun setInitialDownloadAskCount(value: Int) {
            initialDownloadAskCountCache = value
            initialDownloadAskCountUserData = value
        }

        val isSavePermanentlyAskShown: Boolean
            get() {
                NoOpFlag.check()
                return savePermanentlyAskShownCache ?: loadSavePermanentlyAskShown().apply { savePermanentlyAskShownCache = this }
            }
        private fun loadSavePermanentlyAskShown() = savePermanentlyAskShownUserData

        fun setSavePermanentlyAskShown(value: Boolean) {
            savePermanentlyAskShownCache = value
            savePermanentlyAskShownUserData = value
        }

        val isShouldSaveFilePermanently: Boolean
            get() {
                NoOpFlag.check()
                return shouldSaveFilePermanentlyCache ?: loadShouldSaveFilePermanently().apply { shouldSaveFilePermanentlyCache = this }
            }
        private fun loadShouldSaveFilePermanently() = shouldSaveFilePermanentlyUserData

        /**
         * Unlike the other flags in Download, this one has no cache. Each read and write goes
         * straight to the preference.
         */
        var isDownloadManagerNoteShown: Boolean
            get() = loadDownloadManagerNoteShown()
            set(value) { isDownloadManagerNoteShownUserData = value }
        private fun loadDownloadManagerNoteShown() = isDownloadManagerNoteShownUserData

        /**
         * Reads the preference on every access. setInitialDownloadAccepted writes it.
         */
        val isInitialDownloadAccepted: Boolean
            get() = isInitialDownloadAcceptedUserData

        val isShowRecitationCellular: Boolean
            get() = showRecitationCellularCache ?: loadShowRecitationCellular().apply { showRecitationCellularCache = this }
        private fun loadShowRecitationCellular() = showRecitationDownloadPromptCellularUserData

        val isShowRecitationWiFi: Boolean
            get() = showRecitationWiFiCache ?: loadShowRecitationWiFi().apply { showRecitationWiFiCache = this }
        private fun loadShowRecitationWiFi() = showRecitationDownloadPromptWiFiUserData

        val isShowTafsirCellular: Boolean
            get() = showTafsirCellularCache ?: loadShowTafsirCellular().apply { showTafsirCellularCache = this }
        private fun loadShowTafsirCellular() = showTafsirDownloadPromptCellularUserData

        val isShowTafsirWiFi: Boolean
            get() = showTafsirWiFiCache ?: loadShowTafsirWiFi().apply { showTafsirWiFiCache = this }
        private fun loadShowTafsirWiFi() = showTafsirDownloadPromptWiFiUserData

        fun setInitialDownloadAccepted(value: Boolean) {
            initialDownloadAcceptedCache = value
            isInitialDownloadAcceptedUserData = value
        }

        fun setShowRecitationCellular(value: Boolean) {
            showRecitationCellularCache = value
            showRecitationDownloadPromptCellularUserData = value
        }

        fun setShowRecitationWiFi(value: Boolean) {
            showRecitationWiFiCache = value
            showRecitationDownloadPromptWiFiUserData = value
        }

        fun setShowTafsirCellular(value: Boolean) {
            showTafsirCellularCache = value
            showTafsirDownloadPromptCellularUserData = value
        }

        fun setShowTafsirWiFi(value: Boolean) {
            showTafsirWiFiCache = value
            showTafsirDownloadPromptWiFiUserData = value
        }

        /**
         * Skips an equal value. Otherwise it stores the value and broadcasts
         * saveFilePermanentlyChangeNotification.
         */
        fun setShouldSaveFilePermanently(value: Boolean) {
            if (shouldSaveFilePermanentlyCache != null && shouldSaveFilePermanentlyCache == value) return
            shouldSaveFilePermanentlyCache = value
            shouldSaveFilePermanentlyUserData = value
            val intent = Intent(SettingsNotifications.saveFilePermanentlyChangeNotification)
            App.sendLocalBroadcast(intent)
        }

        override val kotprefName: String
            get() = "SettingsManager"

    }
    /**
     * Declares no settings and uses the shared preferences file name.
     */
    object Search : KotprefModel() {
        override val kotprefName: String
            get() = "SettingsManager"
    }

    /**
     * App-level state: language, installation and close dates, launch and build counters, and
     * flags for one-time screens and prompts. Dates are kept as dateFormat text and parsed on
     * first read.
     */
    object General : KotprefModel() {
        private var aboutReadingQuranAlertShownCache: Boolean? = null
        var currentLanguageIdCache: Int? = null
        private var installationDateCache: Date? = null
        private var lastVersionInstallationDateCache: Date? = null
        private var lastBuildVersionCache: Int? = null
        private var launchTimesCache: Int? = null
        private var lastReviewRequestDateCache: Date? = null
        private var lastCloseDateCache: Date? = null
        private var moreAppsShownCache: Boolean? = null
        @JvmField var whatsNewShownCache: Boolean? = null
        private var walkthroughShownCache: Boolean? = null
        private var policyShownCache: Boolean? = null

        /**
         * The default language follows the calendar mode, and the when covers every mode.
         */
        private var currentLanguageIdUserData by intPref(
                default = when (CalendarMode.current) {
                    CalendarMode.English -> Language.English.code
                    CalendarMode.Arabic -> Language.Arabic.code
                    CalendarMode.Persian -> Language.Persian.code
                },
                key = "General.CurrentLanguageId"
        )
        private var installationDateUserData by nullableStringPref(
                key = "General.InstallationDate"
        )
        private var lastVersionInstallationDateUserData by nullableStringPref(
                key = "General.LastVersionInstallationDate"
        )
        private var lastBuildVersionUserData by intPref(
                default = 0,
                key = "General.LastBuildVersion"
        )
        private var launchTimesUserData by intPref(
                default = 0,
                key = "General.LaunchTimes"
        )
        private var lastReviewRequestUserData by nullableStringPref(
                key = "General.LastReviewRequestDate"
        )
        private var lastCloseDateUserData by nullableStringPref(
                key = "General.LastCloseDate"
        )
        private var isWhatsNewShownUserData by booleanPref(
                default = false,
                key = "General.WhatsNewVersion.16.0.0"
        )
        private var isPolicyShownUserData by booleanPref(
                default = false,
                key = "General.IsPolicyShown"
        )
        private var walkthroughShownUserData by booleanPref(
                default = false,
                key = "General.WalkthroughShown"
        )
        private var isMoreAppsShownUserData by booleanPref(
                default = false,
                key = "General.IsMoreAppsShownKey"
        )
        private var isSecondAudioTranslationAvailableShownUserData by booleanPref(
                default = false,
                key = "General.IsSecondAudioTranslationAvailableShown"
        )
        private var isAboutReadingQuranAlertShownUserData by booleanPref(default = false, key = "General.IsAboutReadingQuranAlertShown")
        private var isTestUserUserData by booleanPref(false, key = "General.IsTestUser")
        /**
         * Returns false once the about-reading alert has been shown. Otherwise it compares the
         * last version's installation date with the moment seven days ago. A version installed ten
         * days ago is older and gives false, one installed three days ago gives true, and with no
         * stored date the result is true.
         */
        val shouldShowReviewRequest: Boolean
            get() {
                NoOpFlag.check()
                if ((aboutReadingQuranAlertShownCache ?: isAboutReadingQuranAlertShown().also { aboutReadingQuranAlertShownCache = it })) return false
                getLastVersionInstallationDate()?.also { date ->
                    val weekAgo = Calendar.getInstance().apply {
                        add(Calendar.DAY_OF_YEAR, -7)
                    }.time
                    weekAgo?.also {
                        if (date < it) return false
                    }
                }
                return true
            }

        /**
         * Reads the preference on every call.
         */
        fun getCurrentLanguageId(): Int = currentLanguageIdUserData
        /** The dates and build version as properties, for callers that read and assign them so. */
        var lastCloseDate: Date
            @JvmName("lastCloseDateValue") get() = getLastCloseDate()
            @JvmName("assignLastCloseDate") set(value) = setLastCloseDate(value)
        var lastBuildVersion: Int
            @JvmName("lastBuildVersionValue") get() = getLastBuildVersion()
            @JvmName("assignLastBuildVersion") set(value) = setLastBuildVersion(value)
        /**
         * Assigning null throws, because the setter forwards with !!. The same holds for
         * installationDate.
         */
        var lastVersionInstallationDate: Date?
            @JvmName("lastVersionInstallationDateValue") get() = getLastVersionInstallationDate()
            @JvmName("assignLastVersionInstallationDate") set(value) = setLastVersionInstallationDate(value!!)
        var installationDate: Date?
            @JvmName("installationDateValue") get() = getInstallationDate()
            @JvmName("assignInstallationDate") set(value) = setInstallationDate(value!!)
        fun setCurrentLanguageId(value: Int) {
            currentLanguageIdUserData = value
        }
        fun getLastBuildVersion(): Int = lastBuildVersionCache ?: lastBuildVersionUserData.also { lastBuildVersionCache = it }
        fun setLastBuildVersion(value: Int) {
            lastBuildVersionCache = value
            lastBuildVersionUserData = value
        }
        fun setInstallationDate(value: Date) {
            installationDateCache = value
            installationDateUserData = dateFormat.format(value)
        }
        fun setLastVersionInstallationDate(value: Date) {
            lastVersionInstallationDateCache = value
            lastVersionInstallationDateUserData = dateFormat.format(value)
        }
        /**
         * Text that is missing or does not parse gives null, and the cache then holds null, so the
         * parse is retried on the next call.
         */
        fun getInstallationDate(): Date? = installationDateCache ?: try {
            dateFormat.parse(installationDateUserData)
        } catch (_: Exception) {
            null
        }.also { installationDateCache = it }
        /**
         * With nothing parsable stored, returns the current time without caching it. Each call
         * then returns a fresh now until a close date is set.
         */
        fun getLastCloseDate(): Date = lastCloseDateCache ?: try {
            dateFormat.parse(lastCloseDateUserData)
        } catch (_: Exception) {
            null
        }.also { lastCloseDateCache = it } ?: Date()
        fun getLastVersionInstallationDate(): Date? = lastVersionInstallationDateCache ?: try {
            dateFormat.parse(lastVersionInstallationDateUserData)
        } catch (_: Exception) {
            null
        }.also { lastVersionInstallationDateCache = it }
        fun getLaunchTimes(): Int = launchTimesCache ?: launchTimesUserData.also { launchTimesCache = it }

        /**
         * Reads storage directly. shouldShowReviewRequest stores this result in
         * aboutReadingQuranAlertShownCache.
         */
        fun isAboutReadingQuranAlertShown(): Boolean = isAboutReadingQuranAlertShownUserData
        var aboutReadingQuranAlertShown: Boolean
            @JvmName("aboutReadingQuranAlertShownValue") get() = isAboutReadingQuranAlertShown()
            @JvmName("assignAboutReadingQuranAlertShown") set(value) = setAboutReadingQuranAlertShown(value)
        var moreAppsShown: Boolean
            @JvmName("moreAppsShownValue") get() = isMoreAppsShown()
            @JvmName("assignMoreAppsShown") set(value) = setMoreAppsShown(value)
        fun setAboutReadingQuranAlertShown(value: Boolean) {
            aboutReadingQuranAlertShownCache = value
            isAboutReadingQuranAlertShownUserData = value
        }
        fun setMoreAppsShown(value: Boolean) {
            moreAppsShownCache = value
            isMoreAppsShownUserData = value
        }
        fun isMoreAppsShown(): Boolean {
            NoOpFlag.check()
            return moreAppsShownCache ?: loadMoreAppsShown().also { moreAppsShownCache = it }
        }
        private fun loadMoreAppsShown() = isMoreAppsShownUserData
        fun isPolicyShown(): Boolean = policyShownCache ?: loadPolicyShown().also { policyShownCache = it }
        private fun loadPolicyShown() = isPolicyShownUserData
        fun isWalkthroughShown(): Boolean = walkthroughShownCache ?: loadWalkthroughShown().also { walkthroughShownCache = it }
        private fun loadWalkthroughShown() = walkthroughShownUserData
        fun isWhatsNewShown(): Boolean = isWhatsNewShownUserData
        /** The last rating request (AppRater), and its stored text. */
        var lastReviewRequestDate: Date?
            get() = lastReviewRequestDateCache ?: try {
                dateFormat.parse(lastReviewRequestUserData)
            } catch (_: Exception) {
                null
            }.also { lastReviewRequestDateCache = it }
            set(value) { lastReviewRequestDateCache = value }
        var lastReviewRequestDatePref: String?
            get() = lastReviewRequestUserData
            set(value) { lastReviewRequestUserData = value }
        /**
         * Skips an equal date. Otherwise it turns the reminder notification back on before storing
         * the close date as dateFormat text, so each new close date re-enables the reminder even
         * if it had been switched off.
         */
        fun setLastCloseDate(value: Date) {
            if (lastCloseDateCache != null && lastCloseDateCache == value) return
            Notification.setReminder(true)
            lastCloseDateCache = value
            val valueStr = dateFormat.format(value)
            lastCloseDateUserData = valueStr
        }
        fun setPolicyShown(value: Boolean) {
            policyShownCache = value
            isPolicyShownUserData = value
        }
        fun setWalkthroughShown(value: Boolean) {
            walkthroughShownCache = value
            walkthroughShownUserData = value
        }
        fun setWhatsNewShown(value: Boolean) {
            whatsNewShownCache = value
            isWhatsNewShownUserData = value
        }

        override val kotprefName: String
            get() = "SettingsManager"
    }

    /**
     * Text translation choice and its font size.
     */
    object Translations : KotprefModel() {
        /** The object itself, for callers that reach it as Translations.instance. */
        val instance get() = this
        private var currentTranslationCache: Translation? = null
        private var fontSizeCache: Int? = null

        /**
         * Translation 1 from AyahTimingStyles is the fallback. As with the other defaults, it is
         * evaluated at initialization and throws if absent.
         */
        private val defaultTranslation = lazy {
            AyahTimingStyles.findTimingById(1) ?: run {
                Logger.get().log(6, null, "Could not find the default Translation")
                throw Exception()
            }
        }

        private var currentTranslationUserData by intPref(default = defaultTranslation.value.id, key = "Translation.CurrentTranslation")
        private var fontSizeUserData by intPref(default = 2, key = ".FontSize")

        val currentTranslation: Translation
            get() = currentTranslationCache ?: loadCurrentTranslation()

        val fontSize: Int
            get() = fontSizeCache ?: loadFontSize().apply { fontSizeCache = this }

        /**
         * Only a found translation is cached. An unknown stored id returns the default on each
         * read.
         */
        private fun loadCurrentTranslation(): Translation {
            val id = currentTranslationUserData
            return AyahTimingStyles.findTimingById(id)?.also { currentTranslationCache = it } ?: defaultTranslation.value
        }

        private fun loadFontSize() = fontSizeUserData

        fun setCurrentTranslation(newValue: Translation) {
            if (currentTranslationCache != null && currentTranslationCache == newValue) return
            currentTranslationCache = newValue
            val id = newValue.id
            currentTranslationUserData = id
            val intent = Intent(SettingsNotifications.currentTranslationChangedNotification)
            App.sendLocalBroadcast(intent)
        }

        /**
         * Only values from 1 to 5 are stored and broadcast. The equality check compares the raw
         * input with the cache.
         */
        fun setFontSize(value: Int) {
            if (fontSizeCache != null && fontSizeCache == value) return
            fontSizeCache = value
            if (value < 1) {
                fontSizeCache = 1
                return
            }
            if (value > 5) {
                fontSizeCache = 5
                return
            }
            fontSizeUserData = value
            val intent = Intent(SettingsNotifications.translationFontSizeChangedNotification)
            App.sendLocalBroadcast(intent)
        }

        override val kotprefName: String
            get() = "SettingsManager"
    }

    /**
     * Chosen tafsir source id and the tafsir zoom level.
     */
    object Tafsir : KotprefModel() {
        private var currentIdTafsirDBCache: Int? = null
        private var zoomLevelCache: Int? = null

        private var currentIdTafsirDBUserData by intPref(default = 1, key = ".CurrentIdTafsirDB")
        private var zoomLevelUserData by intPref(default = 1, key = "Tafsir.ZoomLevel")

        val currentIdTafsirDB: Int
            get() = currentIdTafsirDBCache ?: loadCurrentIdTafsirDB().also { currentIdTafsirDBCache = it }
        private fun loadCurrentIdTafsirDB() = currentIdTafsirDBUserData

        fun setCurrentIdTafsirDB(value: Int) {
            if (currentIdTafsirDBCache != null && currentIdTafsirDBCache == value) return
            // Rejects an id that no entry in TafsirDatabase.tafsirSources carries, so this setter
            // stores only listed source ids.
            if (TafsirDatabase.tafsirSources.none { it.id == value }) return
            currentIdTafsirDBCache = value
            currentIdTafsirDBUserData = value
        }

        val zoomLevel: Int
            get() = zoomLevelCache ?: loadZoomLevel().also { zoomLevelCache = it }
        private fun loadZoomLevel() = zoomLevelUserData

        /**
         * Has no range or equality check, so any int is stored.
         */
        fun setZoomLevel(value: Int) {
            zoomLevelCache = value
            zoomLevelUserData = value
        }

        override val kotprefName: String
            get() = "SettingsManager"
    }

    /**
     * Date pattern: abbreviated month, day, year, the literal word at, a 24-hour time, then an
     * AM/PM marker. Locale.US keeps month names and digits the same in any device language, so
     * stored text parses back.
     */
    private val dateFormat = SimpleDateFormat("MMM dd, yyyy 'at' HH:mm:ss a", Locale.US)
    /**
     * Read-only access to the private date formatter for other classes.
     */
    val SettingDateFormatter: SimpleDateFormat get() = dateFormat
    /**
     * Time-of-day pattern for the notification times, also fixed to the US locale.
     */
    @JvmField val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
}
