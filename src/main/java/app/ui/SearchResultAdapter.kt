/*
 * Shows search results as section headers mixed with result rows. IndexedTitle items are content
 * rows of view type 1110 bound into HeaderViewHolder; all other items take the base adapter's item
 * path as SearchResultViewHolder rows showing either an Ayah2 match or a tafsir SearchItem. The
 * caller sets sourceType and searchText before binding. Tafsir rows without a known label start a
 * background load that fills the label in later. A row's divider hides when the next item is a
 * header.
 */
package app.ui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.LocaleFormatter
import app.audio.TafsirSearchTask as SearchItemTitleLoader
import app.audio.setSpanToEnd
import app.model.SearchItem
import app.quran.Ayah2
import net.cyteria.quran.App
import net.cyteria.quran.other.SearchResultViewHolder
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.view.activity.SearchActivity
import net.cyteria.quran_persian.R
import org.jetbrains.anko.doAsync
import ui.recycler.BaseItemAdapter
import ui.recycler.RetryDelegate

class SearchResultAdapter : BaseItemAdapter<Any>, RetryDelegate {
    var sourceType = SearchResultViewHolder.ContentType.Other
    var searchText = ""

    constructor(context: Context)
        : super()

    override fun getHeaderLayoutId(): Int
        = R.layout.header_item

    override fun createContentViewHolder(inflater: LayoutInflater, position: Int, parent: ViewGroup): RecyclerView.ViewHolder {
        // 1110 is the value getContentViewType returns, so that value gets a header holder;
        // anything else goes to RetryDelegate's default.
        if (position == 1110) {
            return HeaderViewHolder(inflater.inflate(R.layout.header_item, parent, false))
        }
        return super<RetryDelegate>.createContentViewHolder(inflater, position, parent)
    }

    override fun bindContent(item: Any, position: Int, holder: RecyclerView.ViewHolder) {
        // isContentType admits only IndexedTitle items here, so the cast holds. The title text is
        // also stored on the holder.
        holder as HeaderViewHolder
        if (item is IndexedTitle) {
            val view: TextView? = holder.itemView.findViewById(R.id.title)
            view?.text = item.title
            holder.title = view?.text ?: ""
        }
    }

    override fun bindRetry(item: Any, position: Int, holder: RecyclerView.ViewHolder) {}

    override fun getContentViewType(): Int {
        return 1110
    }

    /**
     * No retry view type and no retry positions, so retry rows are never produced and bindRetry
     * has nothing to do.
     */
    override fun getRetryViewType(): Int? {
        return null
    }

    override fun isContentType(position: Int): Boolean {
        return getItems()?.getOrNull(position) is IndexedTitle
    }

    override fun isRetryType(position: Int): Boolean {
        return false
    }

    override fun createItemViewHolder(inflater: LayoutInflater, position: Int, parent: ViewGroup): RecyclerView.ViewHolder {
        return SearchResultViewHolder(inflater.inflate(R.layout.quran_list_item, parent, false))
    }

    override fun bindItem(item: Any, position: Int, holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as SearchResultViewHolder
        if (item is Ayah2) {
            viewHolder.bindSearchResult(item, sourceType, searchText)
        } else if (item is SearchItem) {
            val localSearchText = searchText
            AyahStore.getTafsirRange(item.idTafsir, item.tagType)?.let { range ->
                val sura = range.fromAyah.surah!!
                viewHolder.topStartText.text = if (LocaleFormatter.isPersianLocale) {
                    SpannableString("\u200F"+range.getLabel())
                } else {
                    val title = SpannableString("\u200E"+sura.nameAR+":")
                    title.setSpan(LocaleFormatter.Fonts.nassimBoldSpan, 0, title.toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // Keeps the text after the last colon, so a label like "2:255" gives "255"; a
                    // label without a colon is kept whole.
                    val contents = SpannableString(range.getLabel().split(":").toTypedArray().lastOrNull())
                    contents.setSpan(LocaleFormatter.Fonts.nassimBoldSpan, 0, contents.toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val translit = SpannableString("\n" + sura.name).also {
                        it.setSpanToEnd(RelativeSizeSpan(.75f), 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                    TextUtils.concat(title, contents, translit) as Spanned
                }
            }

            // Holds 8 sp in pixels, for example 16 at a scaled density of 2.0, and is used as top
            // and bottom padding.
            val twoDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8f, App.appContext.resources.displayMetrics).toInt()
            viewHolder.topView.setPadding(0, twoDP, 0, twoDP)
            viewHolder.middleView.visibility = View.GONE
            viewHolder.bottomView.visibility = View.GONE
            // Cleared first, so a recycled row never shows an earlier item's label while the
            // background load runs.
            viewHolder.topEndText.text = ""
            if (item.resultLabel.isNotEmpty()) {
                viewHolder.topEndText.text = item.resultLabel
            } else {
                // title is not known yet, load it in the background
                viewHolder.doAsync(null, SearchItemTitleLoader(item, localSearchText, viewHolder))
            }
            viewHolder.topEndText.setTypeface(LocaleFormatter.Fonts.loadRegularFont(), Typeface.NORMAL)
        }
        // Hides the divider above a section header, and also on the last row, where getOrNull
        // gives null.
        val nextItem = getItems()?.getOrNull(position + 1)
        if (nextItem is IndexedTitle) {
            viewHolder.divider.visibility = View.GONE
        } else {
            viewHolder.divider.visibility = View.VISIBLE
        }
        // Highlights the row whose position equals SearchActivity's savedPageIndex.
        viewHolder.setHighlighted(SearchActivity.Companion.savedPageIndex == position)
    }
}
