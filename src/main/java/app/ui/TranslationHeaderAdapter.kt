/*
 * Builds and binds rows for a translated ayah list. AyahListItem data go into AyahViewHolder,
 * where fonts, text size, margins, layout direction and background tint are worked out from the
 * translation settings and LocaleFormatter. The content view type gets a segmented translation
 * header holder, which bindContent fills with translationSettings. Other view types fall back to
 * RetryDelegate's defaults.
 */
package app.ui

import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.audio.AyahViewHolder
import app.audio.LocaleFormatter
import app.audio.ResourceFunctions as ResourceUtils
import app.model.Translation
import net.cyteria.quran.other.AyahListItem
import net.cyteria.quran.other.AyahListItem.ItemKind
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran_persian.R
import app.ui.SegmentedViewHolder as TranslationHeaderHolder
import ui.recycler.BaseItemAdapter
import ui.recycler.RetryDelegate

/**
 * Binds ayah rows and a segmented translation header, and hands retry and header view holder
 * creation to RetryDelegate's defaults.
 */
class TranslationHeaderAdapter(context: Context) : BaseItemAdapter<Any>(),
    RetryDelegate {
    /**
     * Read once when the adapter is built; later changes to the settings reach the header only if
     * this is reassigned.
     */
    var translationSettings: Translation = SettingsManager.Translations.instance.currentTranslation

    /**
     * Data that is not an AyahListItem is left unbound.
     */
    override fun bindItem(data: Any, i: Int, holder: RecyclerView.ViewHolder) {
        when (data) {
            is AyahListItem -> {
                val item = data

                //holder
                val h = holder as AyahViewHolder
                h.ayahTextView.text = item.text
                h.numberTextView.text = item.numberText
                //define fonts
                h.ayahTextView.typeface = LocaleFormatter.Fonts.loadNassimRegular()
                h.numberTextView.typeface = LocaleFormatter.Fonts.loadNassimRegular()


                // Justification and hyphenation settings exist only from API 26, so older devices
                // keep the defaults.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    h.ayahTextView.justificationMode = 1 //JUSTIFICATION_MODE_INTER_WORD
                    h.ayahTextView.hyphenationFrequency = 2 //HYPHENATION_FREQUENCY_FULL

                }


                // Example: fontSize 2 gives extraFontSize 4, so the number text is 16sp.
                val extraFontSize = 2 * SettingsManager.Translations.instance.fontSize
                //define text sizes
                h.numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 + extraFontSize.toFloat())

                //determine margins
                val font =
                    SettingsManager.Translations.instance.fontSize.toFloat()

                // Example: font 2 gives an ayah margin of 11, a juz margin of 26 and a bismillah
                // margin of 16.
                val ayahMargin =
                    font * 3 + 5
                val juzMargin = font * 3 + 20
                val bismillahMargin = font * 3 + 10

                //the default margin
                var topMargin = ayahMargin


                //determine if we have to change header margins
                val kind = item.kind
                // Header rows take the juz margin, Bismillah rows their own margin, and every
                // other kind keeps the ayah margin.
                if (kind === ItemKind.Header) {
                    topMargin = juzMargin
                } else if (kind === ItemKind.Bismillah) {
                    topMargin = bismillahMargin
                }

                //the bottom margin grows by the top margin when the surah value matches the ayah number
                val ai = item.ayah
                val header = ai?.surah?.ayahsCount
                val nextAyahNumber = ai?.numberInSurah

                // Example: top 11 gives a bottom of 6.6, which rises to 17.6 when the surah's ayah
                // count equals the ayah's number. With no ayah both values are null, which also
                // counts as equal.
                var bottomMargin = 3 * topMargin / 5f
                if (header == nextAyahNumber) {
                    bottomMargin += topMargin
                }

                val textViewCellLayoutParams =
                    h.ayahTextView.layoutParams as ConstraintLayout.LayoutParams
                // Only two fifths of the top value becomes the real top margin: 11 becomes 4.4dp
                // before conversion to pixels.
                textViewCellLayoutParams.topMargin =
                    ResourceUtils.dpToPx(h.itemView.context, topMargin * 2 / 5f).toInt()
                textViewCellLayoutParams.bottomMargin =
                    ResourceUtils.dpToPx(h.itemView.context, bottomMargin).toInt()


                var numberStartMargin = 10f
                val numberEndMargin: Float
                // Ayah rows use a 48dp start margin, widened by font times 3 plus 2 when
                // calendarMode is 3, and a 15dp end margin; every other kind uses 10dp on both
                // sides. Example: font 2 with mode 3 gives 56dp.
                when (item.kind) {
                    ItemKind.Ayah -> {
                        numberStartMargin =
                            if (LocaleFormatter.calendarMode == 3) font * 3 + 2f + 48f else 48f
                        numberEndMargin = 15f
                    }
                    else -> {
                        numberEndMargin = 10f
                    }
                }
                val marginStart = ResourceUtils.dpToPx(
                    h.itemView.context,
                    numberStartMargin
                )
                val marginEnd = ResourceUtils.dpToPx(
                    h.itemView.context,
                    numberEndMargin
                )
                textViewCellLayoutParams.marginStart = marginStart.toInt()
                textViewCellLayoutParams.marginEnd = marginEnd.toInt()
                h.ayahTextView.layoutParams = textViewCellLayoutParams


                val numberLayoutParams =
                    h.numberTextView.layoutParams as ConstraintLayout.LayoutParams
                // The number view copies the text cell's top margin so both start at the same
                // height.
                numberLayoutParams.topMargin = textViewCellLayoutParams.topMargin
                h.numberTextView.layoutParams = numberLayoutParams


                // calendarMode 3 lays the row out left to right; every other mode lays it out
                // right to left.
                h.itemView.layoutDirection =
                    if (LocaleFormatter.calendarMode == 3) View.LAYOUT_DIRECTION_LTR else View.LAYOUT_DIRECTION_RTL
                // SRC_IN keeps the background drawable's shape and replaces its colour with the
                // theme colour resolved from scrollPosition.
                h.backgroundView.setColorFilter(
                    ResourceUtils.resolveThemeColor(h.itemView.context, item.scrollPosition),
                    PorterDuff.Mode.SRC_IN
                )


                // Stores the adapter position on the row view.
                holder.itemView.tag = i
            }
        }
    }

    override fun createItemViewHolder(
        inflater: LayoutInflater,
        viewType: Int,
        parent: ViewGroup
    ): RecyclerView.ViewHolder {
        // Every item view type gets the ayah row layout.
        val view = inflater.inflate(R.layout.ayah_list_item, parent, false)
        return AyahViewHolder(view)
    }

    override fun createRetryViewHolder(
        inflater: LayoutInflater,
        viewType: Int,
        parent: ViewGroup
    ): RecyclerView.ViewHolder {
        return super.createRetryViewHolder(inflater, viewType, parent)
    }

    /**
     * Only view type 0 is a retry type, and only when calendarMode is not 1.
     */
    override fun isRetryType(viewType: Int): Boolean {
        return viewType == 0 && LocaleFormatter.calendarMode != 1
    }

    override fun createViewHolder(
        inflater: LayoutInflater,
        contentType: Int,
        parent: ViewGroup
    ): RecyclerView.ViewHolder? {

        // The content view type 1110 gets the segmented header; any other type goes to
        // RetryDelegate's default.
        return if (contentType == getContentViewType()) {
            val view = inflater.inflate(
                R.layout.header_translation_segemnted,
                parent, false
            )

            TranslationHeaderHolder(view)
        } else super<RetryDelegate>.createViewHolder(
            inflater,
            contentType,
            parent
        )

    }

    override fun getViewTypeFor(i: Int): Int? {
        return super.getViewTypeFor(i)
    }

    override fun bindRetry(it: Any, contentType: Int, holder: RecyclerView.ViewHolder) {
    }

    override fun bindContent(
        it: Any,
        contentType: Int,
        holder: RecyclerView.ViewHolder
    ) {
        // Binding goes ahead only for an AyahListItem with content type 0; anything else returns
        // without changes.
        if (it !is AyahListItem) return
        if (contentType != 0) return
        val h = holder as TranslationHeaderHolder
        // The translation is set on the holder before the segments are set up, so the setup sees
        // it.
        h.translations = translationSettings
        val segmentedButton = h.segmentedButton
        segmentedButton.visibility = View.VISIBLE
        segmentedButton.setSegmentFont(LocaleFormatter.Fonts.loadNassimBold())
        segmentedButton.setSegmentFontChecked(LocaleFormatter.Fonts.loadNassimBold())
        // Each bind runs the setup with this holder; the segments and their listener are made once.
        segmentedButton.setup(SegmentsSetupAction(h))
    }

    override fun onBindContent(
        it: Any,
        contentType: Int,
        holder: RecyclerView.ViewHolder
    ) {
        super.onBindContent(it, contentType, holder)
    }

    override fun createContentViewHolder(
        inflater: LayoutInflater,
        contentType: Int,
        parent: ViewGroup
    ): RecyclerView.ViewHolder {
        return super.createContentViewHolder(
            inflater,
            contentType,
            parent
        )
    }

    override fun getContentViewType(): Int
        = 1110

    /**
     * No position index is reported as a content type.
     */
    override fun isContentType(i: Int): Boolean {
        return false
    }

    /**
     * No retry view type is offered.
     */
    override fun getRetryViewType(): Int?
        = null

    /**
     * The header layout is the same segmented layout that createViewHolder inflates for the
     * content type.
     */
    override fun getHeaderLayoutId(): Int
        = R.layout.header_translation_segemnted
}
