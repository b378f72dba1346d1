/*
 * Picks the passage shown for a given day. The Gregorian date is converted with CalendarConverter
 * to a day of the converted year, shifted by 354 in even converted years, and used as an index
 * into a list of daily entries. dailyAyahs builds that list lazily from the TodayAyah table, with
 * text, translation and a localized reference. getAyahOfDate reads the built list, while
 * resolveDailyAyah reads the list saved in AppGroupStore and caches hits in ayahsByDay.
 */
package net.cyteria.quran.store

import android.os.Handler
import android.os.Looper
import app.calendar.CalendarConverter
import app.quran.Annotation
import app.quran.Ayah
import app.audio.LocaleFormatter
import app.logging.Logger
import app.model.Language
import android.database.SQLException
import java.text.NumberFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DailyAyahRepository {
  /**
   * Backing list for dailyAyahs; only its getter fills it, and an empty list counts as not loaded.
   */
  lateinit var _dailyAyahs: List<Annotation>
  /**
   * Entries taken from the saved list, keyed by zero-based day index.
   */
  var ayahsByDay: MutableMap<Int, Annotation> = mutableMapOf()
  /**
   * Format the last ayah number of a range reference for Persian and Arabic.
   */
  val persianNumberFormat = NumberFormat.getInstance(Locale("FA"))
  val arabicNumberFormat = NumberFormat.getInstance(Locale("AR"))
  fun getAyahOfDate(date: Date): Annotation {
    val calendar = Calendar.getInstance()
    calendar.time = date
    val converter = CalendarConverter()
    converter.setGregorianDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    var dayOfYear = converter.convertedDate().get(Calendar.DAY_OF_YEAR)
    // Even converted years add 354, giving a two-year cycle: day 10 reads index 9 in an odd year
    // and index 363 in an even one.
    if (converter.convertedDate().get(Calendar.YEAR) % 2 == 0) {
      dayOfYear += 354
    }
    // Reading dailyAyahs here builds the list if needed. A day below 1 becomes 1, and a day above
    // the last index moves back 177, e.g. with 400 entries, day 420 reads index 242.
    if (dayOfYear < 1)
      dayOfYear = 1
    else if (dayOfYear > dailyAyahs.lastIndex)
      dayOfYear -= 177

    return dailyAyahs[dayOfYear - 1]
  }

  /**
   * Uses the same day index as getAyahOfDate, but takes the entry from the list saved in
   * AppGroupStore.sharedUserDefaults.
   */
  fun resolveDailyAyah(date: Date): Annotation? {
    val calendar = Calendar.getInstance()
    calendar.time = date
    val converter = CalendarConverter()
    converter.setGregorianDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    var dayOfYear = converter.convertedDate().get(Calendar.DAY_OF_YEAR)
    if (converter.convertedDate().get(Calendar.YEAR) % 2 == 0) {
      dayOfYear += 354
    }
    val cachedAyah = ayahsByDay[dayOfYear - 1]
    val savedDate = AppGroupStore.sharedUserDefaults.dailyAyahsDate
    if (cachedAyah != null && savedDate != null && savedDate == null) {
      return cachedAyah
    }
    if (dayOfYear < 1)
      dayOfYear = 1
    else if (dayOfYear > dailyAyahs.lastIndex)
      dayOfYear -= 177

    // An empty saved list counts as absent, and getOrNull gives null past the end, so both cases
    // return null.
    val savedAyahs = AppGroupStore.sharedUserDefaults.savedDailyAyahs.takeIf { it.isNotEmpty() }
    val ayah = savedAyahs?.getOrNull(dayOfYear - 1)
    // Only entries that were found are cached, under the clamped index.
    if (ayah != null) {
      ayahsByDay[dayOfYear - 1] = ayah
    }
    return ayah
  }


  val dailyAyahs: List<Annotation>
    get() {
      // Rebuilds when the list was never set or is empty, so an empty or failed query is retried
      // on every access.
      if (!::_dailyAyahs.isInitialized || _dailyAyahs.isEmpty()) {
        val result = ArrayList<Annotation>()
        try {
          val cursor = QuranDatabaseHolder.TodayAyahDbHelper.readableDatabase
            .rawQuery("SELECT id, idAyah, ayahsCount FROM TodayAyah ORDER BY id ASC", null)
          // Chooses one translation for all entries: English takes the first entry of
          // AyahTimingStyles.timings, Persian takes id 3 or else the current translation, and
          // others take the current translation.
          val translation = when (LanguageManager.currentLanguage) {
            Language.English -> AyahTimingStyles.timings[0]
            Language.Persian -> AyahTimingStyles.findTimingById(3) ?: SettingsManager.Translations.currentTranslation
            else -> SettingsManager.Translations.currentTranslation
          }
          cursor.use {
            // Each row adds one entry in id order, so an entry's position is its row's rank by id.
            while (it.moveToNext()) {
              val ayahId = it.getInt(1)
              val ayahsCount = it.getInt(2)
              val ayah = AyahStore.getAyah(ayahId)
              var text = ""
              var reference = ""
              var translationText: String?
              if (ayah != null) {
                text = ayah.searchText1
                // A null language falls back to English; the surah name and the localized number
                // are joined by a colon and a no-break space.
                when (LanguageManager.currentLanguage ?: Language.English) {
                  Language.Arabic -> reference = (ayah.surah?.nameAR ?: "") + ":\u00a0" +
                    LocaleFormatter.arabicNumberFormatter.format(ayah.numberInSurah)
                  Language.Persian -> reference = (ayah.surah?.nameFA ?: "") + ":\u00a0" +
                    LocaleFormatter.persianNumberFormatter.format(ayah.numberInSurah)
                  Language.English -> reference = (ayah.surah?.nameEN ?: "") + ":\u00a0" + ayah.numberInSurah
                }
                // For the first ayah of a surah, the fixed leading phrase is removed from the
                // text.
                if (ayah.numberInSurah == 1) {
                  text = text.replace(
                    "\u0628\u0650\u0633\u0645\u0650 \u0627\u0644\u0644\u0651\u064e\u0647\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0645\u0646\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u064a\u0645\u0650 ",
                    ""
                  )
                }
                translationText = ayah.getFormattedTranslation(translation)
                // A daily entry may span several consecutive ayahs
                if (ayahsCount > 1) {
                  // Reads ids from ayahId to ayahId + ayahsCount - 1, skipping any the store does
                  // not return, and joins their texts and translations with spaces.
                  val ayahs = ArrayList<Ayah>()
                  for (offset in 0 until ayahsCount) {
                    val nextAyah = AyahStore.getAyah(offset + ayahId)
                    if (nextAyah != null) {
                      ayahs.add(nextAyah)
                    }
                  }
                  text = ayahs.joinToString(" ", transform = AyahNameSelector)
                  translationText = ayahs.joinToString(" ", transform = AyahTranslationSelector(translation))
                  // For example, a passage starting at ayah 5 with ayahsCount 3 ends at 7, giving
                  // the suffix -7.
                  val lastNumber = ayah.numberInSurah + ayahsCount - 1
                  val suffix = when (LanguageManager.currentLanguage ?: Language.English) {
                    Language.Arabic -> "-" + arabicNumberFormat.format(lastNumber)
                    Language.Persian -> "-" + persianNumberFormat.format(lastNumber)
                    Language.English -> "-" + (ayah.numberInSurah + ayahsCount - 1)
                  }
                  reference += suffix
                }
                // Arabic entries carry no translation.
                if (LanguageManager.currentLanguage == Language.Arabic) {
                  translationText = null
                }
              } else {
                // A missing ayah still adds an entry, with empty text and reference, so later rows
                // keep their positions.
                translationText = null
                reference = ""
              }
              result.add(Annotation(ayahId, text, translationText, ayahsCount, reference))
            }
          }
        } catch (e: SQLException) {
          // A database error is only logged, and any rows read before it are kept.
          Logger.log(e.localizedMessage)
        }
        _dailyAyahs = result
        // SaveDailyStateTask is queued on the main looper after each build rather than run here.
        Handler(Looper.getMainLooper()).post(SaveDailyStateTask.INSTANCE)
      }
      return _dailyAyahs
    }
}
