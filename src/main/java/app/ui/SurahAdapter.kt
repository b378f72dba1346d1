/*
 * Binds one Surah to a row of a FlexibleAdapter list. createViewHolder builds a SurahViewHolder
 * that looks up the row views once, and bindViewHolder fills them on every bind: name, ayah count
 * and label, start page, bookmark star, type icon, divider and selection highlight. Most fields
 * are set in both branches of their condition, because rows are recycled and would otherwise keep
 * values from another surah. The divider depends on the adapter's next item, and the highlight
 * depends on SurahListFragment.selectedVerse.
 */
package app.ui

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.audio.AboutIconClickListener
import app.audio.LocaleFormatter
import app.audio.setSpanToEnd
import app.audio.getStringFormatted
import app.audio.resolveThemeColor
import app.quran.Surah
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder
import net.cyteria.quran.App
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran_persian.R
import java.util.Collections

abstract class SurahAdapter(val surah: Surah) : AbstractFlexibleItem<RecyclerView.ViewHolder>() {

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): RecyclerView.ViewHolder {
        return SurahViewHolder(view, adapter)
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>, holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any?>) {
        val holderObj = holder as SurahViewHolder
        // The Persian locale uses one formatted string; otherwise the text is built from four
        // spans, so surah 2 shows "2. " and the Arabic name, then on a new line an invisible "2. "
        // followed by the name at 75% size.
        holderObj.nameView.text = if (LocaleFormatter.isPersianLocale) {
            SpannableString(getStringFormatted(R.string.SearchViewController_SearchResult_Item_Surah, surah.number, surah.name))
        } else {
            val spanString1 = SpannableString("${surah.number}. ") // surah number and dot sign
            val spanString2 = SpannableString("\u200e" + surah.nameAR)
            spanString2.setSpan(LocaleFormatter.Fonts.nassimRegularSpan, 0, spanString2.toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // A transparent copy of the number indents the second line
            val spanString3 = SpannableString("${'\n'}${surah.number}. ")
            spanString3.setSpan(ForegroundColorSpan(Color.alpha(0)), 0, spanString3.toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val spanString4 = SpannableString(surah.name)
            spanString4.setSpanToEnd(RelativeSizeSpan(0.75f), 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            TextUtils.concat(spanString1, spanString2, spanString3, spanString4) as Spanned
        }
        holderObj.ayahCountView.text = getStringFormatted(R.string.LocaleNumber, surah.ayahsCount)
        // More than 10 ayahs, such as 11, picks Index_Cell_Verses_Multi, while 10 or fewer, such
        // as 7, picks Index_Cell_Verses_Multi3_10.
        holderObj.ayahView.text = if (surah.ayahsCount > 10) {
            getStringFormatted(R.string.Index_Cell_Verses_Multi)
        } else {
            getStringFormatted(R.string.Index_Cell_Verses_Multi3_10)
        }
        // If the surah has no ayahs or its first ayah no page, pageView is left unchanged.
        val ayah = surah.ayahs.firstOrNull()
        if (ayah != null) {
            val page = ayah.page?.number
            if (page != null) {
                holderObj.pageView.text = getStringFormatted(R.string.LocaleNumber, page)
            }
        }
        // The surah is stored on the holder, which is handed to the favorite button's listener
        // below.
        holderObj.surah = surah
        val favoriteIconValue = if (BookmarkStore.isSurahBookmarked(surah)) {
            R.drawable.ic_star // Filled
        } else {
            R.drawable.ic_star_o // Empty (Outlined)
        }
        holderObj.favoriteButton.setImageResource(favoriteIconValue)
        holderObj.favoriteButton.setOnClickListener(AboutIconClickListener(holderObj))
        // Any type other than Makki gets the Medina icon.
        if (surah.type == Surah.SurahType.Makki) {
            holderObj.typeImageView.setImageDrawable(ContextCompat.getDrawable(App.appContext, R.drawable.mecca))
            holderObj.typeImageView.contentDescription = "mecca"
        } else {
            holderObj.typeImageView.setImageDrawable(ContextCompat.getDrawable(App.appContext, R.drawable.medina))
            holderObj.typeImageView.contentDescription = "medina"
        }
        // The Persian locale shifts the count and its label down by 3 px; the else branch resets
        // them to 0 so that recycled rows do not keep the offset.
        if (LocaleFormatter.isPersianLocale) {
            (holderObj.itemView.findViewById<View>(R.id.ayahCount) as? TextView)?.translationY = 3f
            (holderObj.itemView.findViewById<View>(R.id.ayah) as? TextView)?.translationY = 3f
        } else {
            (holderObj.itemView.findViewById<View>(R.id.ayahCount) as? TextView)?.translationY = 0f
            (holderObj.itemView.findViewById<View>(R.id.ayah) as? TextView)?.translationY = 0f
        }
        // The divider is hidden above a JuzItem. The last row has no next item, so its
        // divider stays visible.
        val items = Collections.unmodifiableList(adapter.currentItems)
        val nextItem = items.getOrNull(position + 1)
        if (nextItem is JuzItem) {
            holderObj.dividerView.visibility = View.GONE
        } else {
            holderObj.dividerView.visibility = View.VISIBLE
        }
        val backgroundView = holderObj.itemView.findViewById<View>(R.id.backgroundView)
        // Highlights the row of the surah that holds SurahListFragment.selectedVerse; other rows
        // get color 0, which is fully transparent and also clears a highlight left on a recycled
        // row.
        if (surah == SurahListFragment.selectedVerse?.surah) {
            val resolvedColor = backgroundView.context.resolveThemeColor(R.attr.colorCellSelected)
            backgroundView.setBackgroundColor(resolvedColor)
        } else {
            backgroundView.setBackgroundColor(0)
        }
    }

    /**
     * This layout is inflated for each row and must contain every id the holder looks up.
     */
    override fun getLayoutRes(): Int {
        return R.layout.surah_list_item
    }

    /**
     * Finds each row view once when the holder is created; surah is lateinit and is set in
     * bindViewHolder, so reading it before the first bind throws.
     */
    class SurahViewHolder(view: View, fastAdapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>) : FlexibleViewHolder(view, fastAdapter, false) {

        lateinit var surah: Surah
        val nameView: TextView = itemView.findViewById(R.id.name)
        val pageView: TextView = itemView.findViewById(R.id.page)
        val ayahCountView: TextView = itemView.findViewById(R.id.ayahCount)
        val ayahView: TextView = itemView.findViewById(R.id.ayah)
        val typeImageView: ImageView = itemView.findViewById(R.id.typeImageView)
        val favoriteButton: ImageButton = itemView.findViewById(R.id.favoriteButton)
        val dividerView: View = itemView.findViewById(R.id.divider)
    }

}
