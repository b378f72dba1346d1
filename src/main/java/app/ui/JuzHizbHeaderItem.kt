/*
 * Expandable header row for one juz in a FlexibleAdapter list, starting expanded and showing the
 * juz number and the page of its first ayah. Equality compares juz values and accepts only exact
 * JuzHizbHeaderItem instances, while hashCode uses juz.id. Every instance reports the same view
 * type, 102.
 */
package app.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.AboutIconClickListener
import app.audio.getStringFormatted
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.flexibleadapter.items.ISectionable
import eu.davidea.viewholders.ExpandableViewHolder
import app.quran.Juz
import net.cyteria.quran_persian.R

class JuzHizbHeaderItem(val juz: Juz) : AbstractExpandableHeaderItem<JuzHizbHeaderItem.ViewHolder, ISectionable<*, *>>() {
    init {
        isExpanded = true
    }

    override fun getItemViewType(): Int {
        return viewType
    }

    override fun getLayoutRes(): Int {
        return R.layout.header_item_hizb
    }

    override fun createViewHolder(
        view: View,
        e: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): ViewHolder {
        return ViewHolder(view, e)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact class comparison means a subclass instance is never equal to this item.
        if (other?.javaClass != JuzHizbHeaderItem::class.java) return false
        val f1 = juz
        val that = other as JuzHizbHeaderItem
        return f1 == that.juz
    }

    override fun bindViewHolder(
        e: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        val a = holder as ViewHolder

        val f1 = juz
        (a.itemView.findViewById<TextView>(R.id.title))?.text = getStringFormatted(R.string.Juz, f1.number)
        (a.itemView.findViewById<TextView>(R.id.page))?.let {
            // Requires the juz to have at least one ayah and its first ayah to have a non-null
            // page, or binding throws.
            it.text = getStringFormatted(R.string.SearchViewController_SearchResult_Item_Page, f1.ayahs[0].page!!.number)
        }
        // Tapping the content view is handled by an AboutIconClickListener built with this item,
        // and the view holder reports itself collapsible on click.
        a.contentView.setOnClickListener(AboutIconClickListener(this))
    }

    override fun hashCode(): Int {
        return juz.id
    }

    companion object {
        const val viewType = 102
    }

    inner class ViewHolder(
        view: View, e: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ) : ExpandableViewHolder(view, e, true) {
        override fun isViewCollapsibleOnClick(): Boolean {
            return true
        }
    }
}
