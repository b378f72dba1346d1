/*
 * Expandable section header for one juz in a FlexibleAdapter list, showing the juz number and the
 * page of its first ayah. SurahSectionableItem rows name it as their header. It starts expanded,
 * and its view holder reports itself collapsible on click.
 */
package app.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.AboutIconClickListener
import app.audio.LocaleFormatter
import app.audio.getStringFormatted
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.flexibleadapter.items.ISectionable
import eu.davidea.viewholders.ExpandableViewHolder
import app.quran.Juz
import net.cyteria.quran_persian.R

/**
 * A sticky section header for one juz. Equality uses juz and the hash uses juz.id.
 */
class JuzItem(val juz: Juz) :
        AbstractExpandableHeaderItem<JuzItem.JuzViewHolder, ISectionable<*, *>>() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact class is compared, so an instance of a subclass is never equal to a JuzItem.
        if (other?.javaClass != JuzItem::class.java) return false
        val thisItem: JuzItem = this
        val otherItem: JuzItem = other as JuzItem
        return thisItem.juz == otherItem.juz
    }

    /**
     * Must agree with equals: equal juz values need equal ids.
     */
    override fun hashCode(): Int {
        return juz.id
    }

    init {
        // Starts expanded so the rows under the header are visible on first display.
        isExpanded = true
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>, holder: JuzViewHolder, position: Int, payloads: MutableList<Any>?) {
        val viewHolder = holder as JuzViewHolder
        val juz = juz

        val title = viewHolder.itemView.findViewById<TextView>(R.id.title)
        title?.text = getStringFormatted(R.string.Juz, juz.number)

        val page = viewHolder.itemView.findViewById<TextView>(R.id.page)
        // A right-to-left mark for the Persian locale and a left-to-right mark otherwise sets the
        // direction in which the page number is laid out.
        val prefix = if (LocaleFormatter.isPersianLocale) "\u200f" else "\u200e"

        // Takes the page of the juz's first ayah; an empty ayah list or a null page throws.
        page?.text = prefix + getStringFormatted(R.string.LocaleNumber, juz.ayahs[0].page!!.number)

        viewHolder.contentView.setOnClickListener(AboutIconClickListener(this))
    }

    override fun createViewHolder(itemView: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): JuzViewHolder {
        return JuzViewHolder(itemView, adapter)
    }

    override fun getLayoutRes(): Int {
        return R.layout.header_item_surah
    }

    override fun getItemViewType(): Int {
        // Fixed view type that keeps header rows apart from other row types in the adapter.
        return 101
    }


    inner class JuzViewHolder(itemView: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>) : ExpandableViewHolder(itemView, adapter, true) {
        override fun isViewCollapsibleOnClick(): Boolean {
            return true
        }

    }
}
