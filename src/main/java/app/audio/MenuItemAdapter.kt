/*
 * Adapts a list of MenuItems to grid cells, inflating grid_item views and reusing them through a
 * TitleIconViewHolder kept in each view's tag. Each cell's height is the parent's height divided
 * by rowCount, so that many rows fill the parent. Items that are disabled report so through
 * isEnabled, and their titles are drawn disabled.
 */
package app.audio

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import net.cyteria.quran_persian.R

class MenuItemAdapter(context: Context, val items: List<MenuItem>, private val rowCount: Int) : BaseAdapter() {

    private val layoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return items[position].itemId.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = items[position]
        val drawable = item.icon
        // Reuse depends on each convertView having been inflated here, because only those views
        // carry a TitleIconViewHolder tag.
        val holder: TitleIconViewHolder = if (convertView == null) {
            val view = layoutInflater.inflate(R.layout.grid_item, parent, false)
            TitleIconViewHolder(view).also {
                it.view.tag = it
            }
        } else {
            convertView.tag as TitleIconViewHolder
        }
        holder.iconView.setImageDrawable(drawable)
        holder.iconView.visibility = if (drawable == null) View.GONE else View.VISIBLE
        holder.titleView.text = item.title
        holder.titleView.isEnabled = item.isEnabled
        (holder.view.layoutParams as AbsListView.LayoutParams).also { params ->
            params.height = (parent?.height ?: 1) / rowCount
            holder.view.layoutParams = params
        }
        // MenuItem only exposes contentDescription from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            holder.view.contentDescription = item.contentDescription
        }
        return holder.view
    }

    override fun isEnabled(position: Int): Boolean {
        return items[position].isEnabled
    }

    override fun areAllItemsEnabled(): Boolean {
        // Returning false makes the list check isEnabled for each position.
        return false
    }

}
