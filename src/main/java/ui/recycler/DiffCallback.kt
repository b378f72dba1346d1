/*
 * Compares old and new lists for DiffUtil, using KeyedItem keys where the items have them and
 * equals otherwise.
 */
package ui.recycler

import androidx.recyclerview.widget.DiffUtil

class DiffCallback(
    private val oldItems: List<*>,
    private val newItems: List<*>,
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldItems.size

    override fun getNewListSize() = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]

        // The old item alone decides: if it is keyed, isSameKey runs even when the new item is not
        // keyed.
        return if (oldItem is KeyedItem && newItem != null) {
            oldItem.isSameKey(newItem)
        } else {
            oldItem == newItem
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]

        // Equal keys mean unchanged contents, so the row is not rebound.
        return if (oldItem is KeyedItem && newItem is KeyedItem) {
            oldItem.getKey() == newItem.getKey()
        } else {
            oldItem == newItem
        }
    }

}
