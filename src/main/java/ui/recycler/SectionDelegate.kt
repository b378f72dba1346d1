/*
 * When a BaseItemAdapter implements this, it takes priority over ItemDelegate for view types and
 * holder creation, and it transforms the list getItems returns.
 */
package ui.recycler

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

interface SectionDelegate {

    fun transformItems(items: List<Any>): List<Any>

    fun getDelegateViewType(position: Int): Int?

    fun createDelegateViewHolder(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): RecyclerView.ViewHolder

    fun bindDelegate(item: Any, holder: RecyclerView.ViewHolder)

}
