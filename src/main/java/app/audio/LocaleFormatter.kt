/*
 * Locale-dependent helpers shared across the app. They cover a date formatter with a
 * Persian-calendar branch, lazily loaded font spans and typefaces from the font assets, lazily
 * built fa and ar number formatters, and checks for free storage, tablet size and time zone. Font
 * choice hangs on two inputs: calendarMode, fixed when the object initialises, and
 * isPersianLocale, read from LanguageManager on every access. Lazy values are built once on first
 * use and reused after that, so App.appContext must be ready by then, and later time-zone changes
 * do not reach them.
 */
package app.audio

import android.content.Context
import android.graphics.Typeface
import android.os.Environment
import android.os.StatFs
import app.model.Language
import calendar.PersianDate
import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan
import io.github.inflationx.calligraphy3.TypefaceUtils
import net.cyteria.quran.App
import net.cyteria.quran.store.LanguageManager
import textutil.decodeBase64
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.sqrt

object LocaleFormatter {

    // 1 for the Arabic build, 3 for the English build, 2 otherwise
    val calendarMode =
        when ("persian") {
            "arabic" -> 1
            "english" -> 3
            else -> 2
        }

    /**
     * Computed once from the default zone's non-daylight long name in English; later changes to
     * the default zone are not picked up.
     */
    val timeZoneName by lazy {
        TimeZone.getDefault().getDisplayName(false, TimeZone.LONG, Locale.ENGLISH)
    }

    object DateFormatter {
        @JvmStatic
        fun formatDate(date: Date, inputStyle: Int): String {
            if (LanguageManager.currentLanguage == Language.Persian) {
                // The English long name is lowercased first, so a zone named e.g. "Iran Standard
                // Time" matches the "iran" test.
                val timeZoneString =
                    TimeZone.getDefault().getDisplayName(Locale.ENGLISH).lowercase(Locale.getDefault())
                val isIranOrAfghanistan =
                    timeZoneString.contains("iran") ||
                            timeZoneString.contains("afghanistan")

                if (isIranOrAfghanistan) {
                    val pDate = PersianDate(date)
                    // Day and year are zero-padded to two and four digits under the fa locale, and
                    // PersianDate's month value goes between them as its string form, all joined
                    // by single spaces; e.g. day 5 becomes "05".
                    return String.format(Locale("fa"), "%02d", pDate.day) + " " + pDate.month + " " + String.format(Locale("fa"), "%04d", pDate.year)
                }
            }
            // Any other language or zone takes this path, which uses the default locale's pattern
            // for the requested style.
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.time = date
            return DateFormat.getDateInstance(inputStyle, Locale.getDefault()).format(calendar.time)
        }
    }

    object Fonts {
        private const val NASSIM_REGULAR = "NassimArabic-Rg.ttf"
        private const val NASSIM_BOLD = "NassimArabic-Bd.ttf"
        private const val UTHMAN = "UthmanTN1-Ver10.otf"
        private const val UTHMAN_BOLD = "UthmanTN1B-Ver10.otf"
        private const val UTHMAN_ND = "SA_UthmanTN1 Ver10-ND.otf"
        private const val UTHMAN_D = "SA_UthmanTN1 Ver10-D.otf"

        /**
         * Each span loads its asset through Calligraphy's TypefaceUtils on first access and reuses
         * it after that.
         */
        val nassimRegularSpan: CalligraphyTypefaceSpan by lazy {
            CalligraphyTypefaceSpan(TypefaceUtils.load(App.appContext.assets, "fonts/${NASSIM_REGULAR}"))
        }

        val nassimBoldSpan: CalligraphyTypefaceSpan by lazy {
            CalligraphyTypefaceSpan(TypefaceUtils.load(App.appContext.assets, "fonts/${NASSIM_BOLD}"))
        }

        val uthmanSpan: CalligraphyTypefaceSpan by lazy {
            CalligraphyTypefaceSpan(TypefaceUtils.load(App.appContext.assets, "fonts/${UTHMAN}"))
        }

        val uthmanBoldSpan: CalligraphyTypefaceSpan by lazy {
            CalligraphyTypefaceSpan(TypefaceUtils.load(App.appContext.assets, "fonts/${UTHMAN_BOLD}"))
        }

        val uthmanNdSpan: CalligraphyTypefaceSpan by lazy {
            CalligraphyTypefaceSpan(TypefaceUtils.load(App.appContext.assets, "fonts/$UTHMAN_ND"))
        }

        val uthmanDSpan: CalligraphyTypefaceSpan by lazy {
            CalligraphyTypefaceSpan(TypefaceUtils.load(App.appContext.assets, "fonts/$UTHMAN_D"))
        }

        // A path ending in '/' means no bold font file is bundled
        val defaultBoldSpan: CalligraphyTypefaceSpan by lazy {
            // DEFAULT_BOLD_FONT is just "fonts/" when calendarMode is 3, and that case takes the
            // system bold face.
            CalligraphyTypefaceSpan(
                if (DEFAULT_BOLD_FONT.last() == '/') {
                    Typeface.DEFAULT_BOLD
                } else {
                    TypefaceUtils.load(
                        App.appContext.assets,
                        DEFAULT_BOLD_FONT
                    )
                }
            )
        }

        /**
         * Empty unless isPersianLocale holds; regularFontPath, loadFontFromPath and
         * loadDefaultBold all key off this emptiness.
         */
        val nassimRegularFontName: String
            get() {
                return if (isPersianLocale) NASSIM_REGULAR else ""
            }
        val nassimRegularFontFile: String
            get() = if (calendarMode == 3) "" else NASSIM_REGULAR
        /**
         * With isPersianLocale true this gives "fonts/" plus the regular file name, and otherwise
         * an empty string.
         */
        val regularFontPath: String
            get() = if (nassimRegularFontName.isEmpty()) "" else "fonts/$nassimRegularFontName"
        val DEFAULT_BOLD_FONT: String
            get() = "fonts/" + (if (calendarMode == 3) "" else NASSIM_BOLD)

        fun loadNassimBold(): Typeface {
            if (NASSIM_BOLD.isEmpty()) {
                return Typeface.DEFAULT
            }
            return Typeface.createFromAsset(App.appContext.assets, "fonts/$NASSIM_BOLD")
        }

        fun loadNassimRegular(): Typeface {
            if (NASSIM_REGULAR.isEmpty()) {
                return Typeface.DEFAULT
            }
            return Typeface.createFromAsset(App.appContext.assets, "fonts/$NASSIM_REGULAR")
        }

        /**
         * The bold asset is used only when regularFontPath is set, so bold and regular both follow
         * isPersianLocale; otherwise the result is the system bold face.
         */
        fun loadDefaultBold(): Typeface {
            if (regularFontPath.isEmpty()) {
                return Typeface.DEFAULT_BOLD
            } else {
                val fileName = if (isPersianLocale) NASSIM_BOLD else ""
                val assetPath = if (fileName.isNotEmpty()) "fonts/$fileName" else fileName

                return Typeface.createFromAsset(App.appContext.assets, assetPath)
            }
        }

        /**
         * Unlike loadFontFromPath, this depends on calendarMode rather than on the current
         * language.
         */
        fun loadRegularFont(): Typeface {
            val fontPath = nassimRegularFontFile
            return if (fontPath.isEmpty()) {
                Typeface.DEFAULT
            } else {
                Typeface.createFromAsset(App.appContext.assets, "fonts/$fontPath")
            }
        }

        fun loadFontFromPath(): Typeface {
            val fontPath = regularFontPath
            return if (fontPath.isEmpty()) {
                Typeface.DEFAULT
            } else {
                Typeface.createFromAsset(App.appContext.assets, fontPath)
            }
        }
    }

    /**
     * Free bytes on the file system that holds the data directory, queried anew on every read.
     */
    val freeStorage
        get() = StatFs(Environment.getDataDirectory().absolutePath).freeBytes

    val isPersianLocale: Boolean
        get() = (LanguageManager.currentLanguage?.direction() ?: 0) == 1

    // Persian digit localizer
    val persianNumberFormatter by lazy {
        NumberFormat.getInstance(Locale("FA"))
    }

    // Arabic digit localizer
    val arabicNumberFormatter by lazy {
        NumberFormat.getInstance(Locale("AR"))
    }

    fun isTablet(context: Context): Boolean {
        val displayMetrics = context.resources.displayMetrics
        // Each axis is converted to inches by its own dpi; e.g. 1080×2340 px at 400 dpi gives 2.7
        // by 5.85 inches, a diagonal of about 6.44, so the result is false, while 1200×1920 at 240
        // dpi gives about 9.43 and true.
        val yInches = displayMetrics.heightPixels / displayMetrics.ydpi
        val xInches = displayMetrics.widthPixels / displayMetrics.xdpi
        val diagonalInches = sqrt(yInches.toDouble() * yInches + xInches * xInches)
        return diagonalInches >= 6.5
    }

    val isIranTimeZone by lazy {
        val defaultTimeZone = Calendar.getInstance().timeZone
        val timeZoneName = defaultTimeZone.getDisplayName(Locale.ENGLISH)
        // Cached after the first read: true when the lowercased English name of the default zone
        // contains the text that decodeBase64 returns for the embedded constant.
        timeZoneName.lowercase(Locale.ROOT).contains(decodeBase64("aXJhbg=="))
    }

}
