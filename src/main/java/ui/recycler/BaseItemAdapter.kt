/*
 * Adapts a list to RecyclerView, with behaviour chosen by which delegate interfaces the subclass
 * also implements. setItems copies the incoming list, optionally transforms it, stores it and
 * notifies through DiffUtil or a full refresh. View type lookup, holder creation and binding
 * consult SectionDelegate first, then ItemDelegate, then the subclass's own createItemViewHolder
 * and bindItem.
 */
package ui.recycler

import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayDeque

/**
 * Base adapter that supports optional delegate hooks (ItemListTransformer / ItemDelegate / SectionDelegate / RetryDelegate)
 * while providing a default implementation so adapters don't need to implement view types themselves.
 */
abstract class BaseItemAdapter<T : Any> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Keyed by adapter position; read only by adapters that are also AdapterProviders, to set each
     * row's activated state.
     */
    val selectedItems = SparseBooleanArray()
    private val items: MutableList<Any> = mutableListOf()

    init {
        ArrayList<Any>()
        HashMap<Any, Any>()
        ArrayDeque<Any>()
    }

    /**
     * If true, use DiffUtil to compute minimal changes.
     * If false, simply notify dataset changed after updating the internal list.
     */
    var useDiffUtil: Boolean = true

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The delegate hooks do not replace bindItem: it still runs for the same item afterwards.
        val item = items[position]

        (this as? SectionDelegate)?.bindDelegate(item, holder)

        if (this is ItemDelegate) {
            onBindContent(item, position, holder)
        }

        try {
            bindItem(item as T, position, holder)
            if (this is AdapterProvider) {
                holder.itemView.isActivated = selectedItems.get(position, false)
            }
        } catch (e: Exception) {
            // Binding failures are ignored.
        }
    }

    /**
     * createDelegateViewHolder returns a non-null holder, so a SectionDelegate adapter always
     * takes its holder from there and the later steps are skipped.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        var holder: RecyclerView.ViewHolder? = null

        if (this is SectionDelegate) {
            holder = createDelegateViewHolder(inflater, viewType, parent)
        }

        // Runs after the SectionDelegate branch, only when that branch produced no holder.
        if (this is ItemDelegate && holder == null) {
            holder = createViewHolder(inflater, viewType, parent)
        }

        if (holder == null) {
            holder = createItemViewHolder(inflater, viewType, parent)
        }

        return holder
    }


    /**
     * For a SectionDelegate, returns transformItems applied to the stored list; the List<T> cast
     * is unchecked, so element types are not verified.
     */
    fun getItems(): List<T>? {
        var temp: Any? = items
        if (this is SectionDelegate) {
            temp = transformItems(temp as List<Any>)
        }
        return temp as? List<T>
    }

    fun setItems(newItems: List<T>?) {
        val list: MutableList<Any> = ArrayList(newItems ?: arrayListOf())
        var tmpList: List<Any> = list
        if (this is ItemListTransformer) {
            tmpList = transform(tmpList)
        }

        if (useDiffUtil) {
            // The diff, with move detection, runs against a snapshot of the old list, and items is
            // replaced before dispatching so the notifications see the new count.
            val oldCopy = ArrayList(items)
            val diffResult = DiffUtil.calculateDiff(DiffCallback(oldCopy, tmpList), true)
            this.items.clear()
            this.items.addAll(tmpList)

            diffResult.dispatchUpdatesTo(this)
        } else {
            this.items.clear()
            this.items.addAll(tmpList)
            notifyDataSetChanged()
        }
    }

    abstract fun bindItem(item: T, position: Int, holder: RecyclerView.ViewHolder)

    override fun getItemCount(): Int = items.size

    /**
     * A delegate's non-null type wins; a subclass implementing neither delegate reports type 0 for
     * every row.
     */
    override fun getItemViewType(position: Int): Int {
        (this as? SectionDelegate)?.getDelegateViewType(position)?.let {
            return it
        }

        (this as? ItemDelegate)?.getViewTypeFor(position)?.let {
            return it
        }

        return 0
    }

    abstract fun createItemViewHolder(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): RecyclerView.ViewHolder
}
