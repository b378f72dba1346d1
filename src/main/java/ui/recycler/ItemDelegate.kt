/*
 * Declares the hooks BaseItemAdapter uses for view types, holders and binding; a null from
 * getViewTypeFor or createViewHolder lets the adapter fall back to its defaults.
 */
package ui.recycler

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Strategy contract for delegating ViewHolder creation and binding for items.
 */
interface ItemDelegate {

    fun getViewTypeFor(position: Int): Int?

    fun createViewHolder(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): RecyclerView.ViewHolder?

    fun bindContent(item: Any, position: Int, holder: RecyclerView.ViewHolder)

    /**
     * BaseItemAdapter calls this directly, not bindContent.
     */
    fun onBindContent(item: Any, position: Int, holder: RecyclerView.ViewHolder)

    fun createContentViewHolder(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): RecyclerView.ViewHolder

    fun getHeaderLayoutId(): Int

    fun getContentViewType(): Int

    fun isContentType(position: Int): Boolean

}
