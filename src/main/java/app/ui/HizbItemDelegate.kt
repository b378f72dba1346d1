/*
 * Renders one hizb row in a FlexibleAdapter list. It shows the hizb label, the page and the surah
 * and ayah of the hizb's first ayah. It also shows one of four marker images and a divider, and
 * marks the row if its hizb is the currently selected verse's. The row's ayah line is laid out
 * differently for the Persian locale. Subclasses supply identity, such as the sectionable variant.
 */
package app.ui

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.audio.LocaleFormatter
import app.audio.getStringFormatted
import app.audio.resolveThemeColor
import app.audio.setSpanToEnd
import app.quran.Hizb
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder
import net.cyteria.quran.App
import net.cyteria.quran_persian.R

abstract class HizbItemDelegate(val hizb: Hizb) : AbstractFlexibleItem<HizbItemDelegate.HizbViewHolder>() {
    override fun getLayoutRes(): Int = R.layout.hizb_list_item

    override fun createViewHolder(
        view: View,
        factory: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ) = HizbViewHolder(view, factory)

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        vh: HizbViewHolder,
        position: Int,
        payloads: List<Any>
    ) {
        vh.nameView.text = getStringFormatted(R.string.SearchViewController_SearchResult_Item_Hizb, hizb.hizbLabel)
        // Only the first ayah is shown; an empty ayahs list throws here.
        hizb.ayahs[0].also {
            it.page?.also { page ->
                vh.pageView.text = getStringFormatted(R.string.SearchViewController_SearchResult_Item_Page, page.number)
            }
            // Every hizb's first ayah must have a surah, or this throws.
            val surah = it.surah!!
            // Direction marks keep the surah name and the ayah number in reading order
            vh.ayahView.text = if (LocaleFormatter.isPersianLocale) {
                SpannableString("\u200f${surah.name}: ${getStringFormatted(R.string.LocaleNumber, it.numberInSurah)}")
            } else {
                // Arabic surah name in the Nassim font, then the plain number, then the local name
                // on a second line at 75% size. concat returns a CharSequence, so the result is
                // cast to Spanned.
                val nameText = SpannableString("\u200e${surah.nameAR}: ")
                nameText.setSpan(LocaleFormatter.Fonts.nassimRegularSpan, 0, nameText.toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                val numberText = SpannableString(it.numberInSurah.toString())
                val localNameText = SpannableString("\n" + surah.name)
                localNameText.setSpanToEnd(RelativeSizeSpan(0.75f), 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                TextUtils.concat(nameText, numberText, localNameText) as Spanned
            }
        }

        // The index modulo 4 picks the marker. For example, index 6 gives 2 and hizb_1_4, and
        // index 8 gives 0 and hizb_4_4.
        when (hizb.index % 4) {
            1 -> vh.typeImageView.setImageDrawable(ContextCompat.getDrawable(App.appContext, R.drawable.hizb_0_4))
            2 -> vh.typeImageView.setImageDrawable(ContextCompat.getDrawable(App.appContext, R.drawable.hizb_1_4))
            3 -> vh.typeImageView.setImageDrawable(ContextCompat.getDrawable(App.appContext, R.drawable.hizb_3_4))
            0 -> vh.typeImageView.setImageDrawable(ContextCompat.getDrawable(App.appContext, R.drawable.hizb_4_4))
        }

        // The line count matches the text built above: one line for Persian, two for others
        // because of the inserted newline.
        vh.ayahView.apply {
            if (LocaleFormatter.isPersianLocale) {
                gravity = Gravity.END
                setLines(1)
            } else {
                gravity = Gravity.START
                setLines(2)
            }
        }

        // The divider is hidden when a section header follows. For the last row getOrNull gives
        // null, so its divider stays visible.
        val nextItem = adapter.currentItems.getOrNull(position + 1)
        vh.dividerView.visibility = if (nextItem is JuzHizbHeaderItem) View.GONE else View.VISIBLE

        vh.itemView.findViewById<View>(R.id.backgroundView).apply {
            // Because views are recycled, both branches set a color, so no highlight from an
            // earlier row is left behind.
            if (hizb == SurahListFragment.selectedVerse?.hizb) {
                setBackgroundColor(context.resolveThemeColor(R.attr.colorCellSelected))
            } else {
                setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    /**
     * Looks up each child view once per holder, so binding does not search the layout again.
     */
    class HizbViewHolder(v: View, factory: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>)
        : FlexibleViewHolder(v, factory, false) {
        val nameView: TextView = itemView.findViewById(R.id.name)
        val pageView: TextView = itemView.findViewById(R.id.page)
        val ayahView: TextView = itemView.findViewById(R.id.ayah)
        val typeImageView: ImageView = itemView.findViewById(R.id.typeImageView)
        val dividerView: View = itemView.findViewById(R.id.divider)
    }
}
