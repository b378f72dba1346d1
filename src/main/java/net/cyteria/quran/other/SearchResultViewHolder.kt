/*
 * Fills one recycled search-result row from a Quran item (page, surah, juz, hizb or ayah) and a
 * content type. bindSearchResult first resets every text and hides the optional sections, then
 * fills only the fields that the item's runtime type calls for. Ayah rows show either a
 * translation or the Arabic text, with keyword matches colored by theme color. buildAyahTitle
 * builds the top-start title for ayah rows. setDate and setHighlighted are separate helpers for
 * the bottom-left label and the background, and bindSearchResult does not call them.
 */
package net.cyteria.quran.other

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.kaopiz.kprogresshud.AppUtils
import app.model.Translation
import net.cyteria.quran.App
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran_persian.R
import app.quran.Ayah
import app.quran.Hizb
import app.quran.Juz
import app.quran.Page
import app.quran.Ayah2 as QuranItem
import app.quran.Surah
import app.audio.LocaleFormatter as Localization
import app.audio.LocaleFormatter.DateFormatter
import app.audio.LocaleFormatter.Fonts
import app.audio.getStringFormatted
import app.audio.resolveThemeColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Wraps the isPersianLocale property as a function so the branches below read as calls; every
 * title builder in this file checks it first.
 */
private fun Localization.isPersianLocale() = isPersianLocale

class SearchResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * The constructor argument is not stored as a property, so code can compare only the constants
     * themselves; bindSearchResult tests only for Translation, and Ayah and Other both take the
     * Arabic-text path.
     */
    enum class ContentType(value: Int) {
        Ayah(1),
        Translation(2),
        Other(3);

        companion object
    }

    private val context: Context = itemView.context

    val topView: View = itemView.findViewById(R.id.topView)
    val middleView: View = itemView.findViewById(R.id.middleView)
    val bottomView: View = itemView.findViewById(R.id.bottomView)

    val topStartText: TextView = itemView.findViewById(R.id.topStartTextView)
    val topEndText: TextView = itemView.findViewById(R.id.topEndTextView)
    val topEndRoundedText: TextView = itemView.findViewById(R.id.topEndRoundedTextView)

    val bottomLeftText: TextView = itemView.findViewById(R.id.bottomLeftTextView)
    val bottomRightText: TextView = itemView.findViewById(R.id.bottomRightTextView)

    val ayahText: TextView = itemView.findViewById(R.id.ayahTextView)
    val ayahDiacriticText: TextView = itemView.findViewById(R.id.ayahDiacriticTextView)

    val translationText: TextView = itemView.findViewById(R.id.translationTextView)
    val backgroundView: View = itemView.findViewById(R.id.backgroundView)
    val deleteButton: ImageButton = itemView.findViewById(R.id.deleteButton)
    val divider: View = itemView.findViewById(R.id.divider)

    /**
     * Uses the theme's selected-cell color when selected and transparent otherwise, so passing
     * false undoes an earlier true on a reused row.
     */
    fun setHighlighted(selected: Boolean) {
        if (selected) {
            backgroundView.setBackgroundColor(backgroundView.context.resolveThemeColor(R.attr.colorCellSelected))
        } else {
            backgroundView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Picks the label by shifting the timestamp forward and asking whether the result falls today.
     * For a date 30 hours ago, adding 24 hours gives 6 hours ago, so if that is still today the
     * row reads as yesterday. Adding 48 hours does the same for two days ago. Anything older falls
     * back to DateFormatter.
     */
    fun setDate(date: Date) {
        val text = when {
            // Dates from today show only a clock time in the device locale, for example 3:05 PM.
            DateUtils.isToday(date.time) -> SimpleDateFormat("h:mm a", Locale.getDefault()).format(date)
            DateUtils.isToday(date.time + 1000 * 60 * 60 * 24) -> {
                getStringFormatted(R.string.DailyAyah_Day_Yesterday)
            }
            DateUtils.isToday(date.time + 1000 * 60 * 60 * 48) -> {
                getStringFormatted(R.string.DailyAyah_Day_TowDayAgo)
            }
            else -> DateFormatter.formatDate(date, 2)
        }
        bottomLeftText.text = text
    }

    /**
     * Throws if the ayah has no surah. In a Persian locale it returns one plain formatted string
     * from the surah name and ayah number. Otherwise it returns two lines: the Arabic name and a
     * colon followed by the localized ayah number on the first, then the surah name at
     * three-quarter size.
     */
    fun buildAyahTitle(ayah: Ayah): Spanned {
        val suraName = ayah.surah!!
        val titleNase: SpannableString
        if (Localization.isPersianLocale()) {
            val simpleSpanContent =
                getStringFormatted(
                    R.string.AyahRange_SingleAyah,
                    suraName.name,
                    ayah.numberInSurah
                )
            return SpannableString(simpleSpanContent)
        }
        // Left-to-right mark before the Arabic name
        val arabicName: SpannableString =
            SpannableString("\u200E" + suraName.nameAR + ": ")
        arabicName.setSpan(
            Fonts.nassimBoldSpan,
            0,
            arabicName.toString().length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )


        // The number goes through the LocaleNumber format and gets its own bold span, apart from
        // the font span on the Arabic name.
        val simpleContent =
            getStringFormatted(R.string.LocaleNumber, ayah.numberInSurah)
        val simpleSpanContent: SpannableString = SpannableString(simpleContent)
        simpleSpanContent.setSpan(
            Fonts.defaultBoldSpan,
            0,
            simpleSpanContent.toString().length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The leading newline puts the surah name on its own line, and the size span covers only
        // that line.
        titleNase = SpannableString("\n" + suraName.name)
        titleNase.setSpan(RelativeSizeSpan(0.75f), 0, titleNase.toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // concat keeps the spans of each piece, so each part keeps its own font or size.
        return TextUtils.concat(arabicName, simpleSpanContent, titleNase) as Spanned
    }

    /**
     * The reset below must run before the when block because the row is recycled. A Page, or a
     * surah with no ayahs, sets no top-end text, so without the reset the row would show leftover
     * text from an earlier binding. A null result, or a type not listed below, leaves the row in
     * this reset state.
     */
    fun bindSearchResult(result: QuranItem?, type: ContentType, keyword: String) {
        middleView.visibility = View.GONE
        // No branch below makes bottomView visible, so it stays hidden after every bind.
        bottomView.visibility = View.GONE

        topStartText.text = ""
        topEndText.text = ""

        bottomLeftText.text = ""
        bottomRightText.text = ""

        ayahText.visibility = View.GONE
        ayahDiacriticText.visibility = View.GONE
        translationText.visibility = View.GONE

        when (result) {
            is Page -> {
                // Page rows show only the page number, and the middle section stays hidden.
                topStartText.text = getStringFormatted(
                    R.string.SearchViewController_SearchResult_Item_Page,
                    result.index
                )
            }
            is Surah -> {
                // The page shown is the page of the first ayah. An empty ayah list or an ayah with
                // no page leaves top-end empty.
                val ayah = result.ayahs.firstOrNull()
                val page = ayah?.page
                if (page != null) {
                    topEndText.text = getStringFormatted(
                        R.string.SearchViewController_SearchResult_Item_Page,
                        page.index
                    )
                }

                topStartText.text = when {
                    Localization.isPersianLocale() -> {
                        val simpleSpanContent =
                            getStringFormatted(
                                R.string.SearchViewController_SearchResult_Item_Surah,
                                result.index,
                                result.name
                            )
                        SpannableString(simpleSpanContent)
                    }
                    else -> {
                        // For index 2 the non-Persian title reads "2. " plus the Arabic name on
                        // line one, then an invisible "2. " and the smaller surah name on line
                        // two.
                        val newSuraId = SpannableString("${result.index}. ")

                        val arabicName: SpannableString =
                            SpannableString("\u200E" + result.nameAR)
                        arabicName.setSpan(
                            Fonts.nassimBoldSpan,
                            0,
                            arabicName.toString().length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        // Invisible copy of the number so the second line lines up with the first
                        val newLineAndId =
                            SpannableString("\n${result.index}. ")
                        // Color.alpha(0) evaluates to 0, which as a color int is fully
                        // transparent. The copied number therefore takes up space without being
                        // seen, and the name starts under the Arabic name.
                        newLineAndId.setSpan(
                            ForegroundColorSpan(Color.alpha(0)),
                            0,
                            newLineAndId.toString().length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        val titleNase: SpannableString =
                            SpannableString(result.name)
                        titleNase.setSpan(
                            RelativeSizeSpan(0.75f),
                            0,
                            titleNase.toString().length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        TextUtils.concat(newSuraId, arabicName, newLineAndId, titleNase) as Spanned
                    }
                }
            }
            is Juz -> {
                // Same page lookup as for a surah; only the title string differs, using the juz
                // number.
                val ayah = result.ayahs.firstOrNull()
                val page = ayah?.page
                if (page != null) {
                    topEndText.text = getStringFormatted(
                        R.string.SearchViewController_SearchResult_Item_Page,
                        page.index
                    )
                }
                topStartText.text = getStringFormatted(R.string.SearchViewController_SearchResult_Item_Juz, result.number)
            }
            is Hizb -> {
                // Same page lookup again, with the title taken from hizbLabel.
                val ayah = result.ayahs.firstOrNull()
                val page = ayah?.page
                if (page != null) {
                    topEndText.text = getStringFormatted(
                        R.string.SearchViewController_SearchResult_Item_Page,
                        page.index
                    )
                }
                topStartText.text = getStringFormatted(R.string.SearchViewController_SearchResult_Item_Hizb, result.hizbLabel)
            }
            is Ayah -> {
                // Only ayah rows open the middle section, which holds the Arabic and translation
                // views.
                middleView.visibility = View.VISIBLE
                val page = result.page
                if (page != null) {
                    // Ayah rows use the plain Page string, not the search-item page string used by
                    // the other branches.
                    topEndText.text = getStringFormatted(
                        R.string.Page,
                        page.index
                    )
                }
                topStartText.text = buildAyahTitle(result)

                // Every content type except Translation falls through to the Arabic branch.
                if (type == ContentType.Translation) {
                    translationText.visibility = View.VISIBLE

                    val translation =
                        SettingsManager.Translations.currentTranslation
                    // The translation is read from SettingsManager at bind time, so rows bound
                    // after the user changes translation show the new one.
                    val suraContent = result.getTranslationText(translation)

                    val color = translationText.context.resolveThemeColor(R.attr.colorRed)

                    // HTML is parsed before the SpannableString is built, so AppUtils.colorMatches receives the
                    // rendered text, not tags.
                    val text: SpannableString = when (translation.format) {
                        Translation.TextFormat.Html -> {
                            val text = HtmlCompat.fromHtml(
                                suraContent,
                                HtmlCompat.FROM_HTML_MODE_LEGACY
                            )
                            SpannableString(text).also {
                                AppUtils.colorMatches(it, keyword, color)
                            }
                        }
                        else -> SpannableString(suraContent).also {
                            // Non-HTML formats are colored as the raw string.
                            AppUtils.colorMatches(it, keyword, color)
                        }
                    }

                    translationText.text = text
                    translationText.typeface = Fonts.loadRegularFont()
                } else {
                    ayahText.visibility = View.VISIBLE
                    ayahDiacriticText.visibility = View.VISIBLE
                    // Matches are searched in simpleMinimal and colored with the theme's blue; the
                    // translation branch uses red.
                    val ayahSimple = result.simpleMinimal

                    val newText = SpannableString(ayahSimple)
                    val color = ayahText.context.resolveThemeColor(R.attr.colorBlue)
                    AppUtils.colorMatches(newText, keyword, color)

                    // Copying keeps the spans from AppUtils.colorMatches and adds the font span on top.
                    val newAyahSimple = SpannableString(newText)
                    newAyahSimple.setSpan(
                        Fonts.uthmanNdSpan,
                        0,
                        newAyahSimple.toString().length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    ayahText.text = newAyahSimple

                    //Diacritic
                    newAyahSimple.setSpan(
                        Fonts.uthmanDSpan,
                        0,
                        newAyahSimple.toString().length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    ayahDiacriticText.text = newAyahSimple

                    // Converts 6sp to pixels with the app's display metrics. At a scaled density
                    // of 2 this gives 12.0, which becomes 12 px of top padding.
                    val padding = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        6.0f,
                        App.appContext.resources.displayMetrics
                    )
                    // Only the Arabic branch sets this padding. Translation rows hide ayahText, so
                    // any padding it kept from an earlier bind is not seen.
                    ayahText.setPadding(0, padding.toInt(), 0, 0)
                }
            }
        }
    }
}
