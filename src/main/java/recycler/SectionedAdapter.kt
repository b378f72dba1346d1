package recycler

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ui.recycler.SectionDelegate
import ui.recycler.SimpleViewHolder

/**
 * A BaseItemAdapter mixin for lists of rows with section headers ("content" rows) and an optional
 * footer: headers and the footer get their own view types and layouts, every other row is made by
 * createItemViewHolder and bound by the adapter's bindItem.
 */
interface SectionedAdapter : SectionDelegate {
    fun isContentType(position: Int): Boolean

    fun bindContent(item: Any?, position: Int, holder: RecyclerView.ViewHolder)

    fun getContentViewType(): Int

    fun getContentLayout(): Int

    fun isFooter(position: Int): Boolean

    fun bindFooter(item: Any?, position: Int, holder: RecyclerView.ViewHolder)

    fun getFooterLayout(): Int?

    fun createItemViewHolder(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): RecyclerView.ViewHolder

    fun createViewHolder(inflater: LayoutInflater, viewType: Int, parent: ViewGroup?): RecyclerView.ViewHolder = when (viewType) {
        getContentViewType() -> SimpleViewHolder(inflater.inflate(getContentLayout(), parent, false))
        FOOTER_VIEW_TYPE -> SimpleViewHolder(inflater.inflate(getFooterLayout()!!, parent, false))
        else -> createItemViewHolder(inflater, viewType, parent!!)
    }

    override fun transformItems(items: List<Any>): List<Any> = items

    override fun getDelegateViewType(position: Int): Int? = when {
        isFooter(position) -> FOOTER_VIEW_TYPE
        isContentType(position) -> getContentViewType()
        else -> null
    }

    override fun createDelegateViewHolder(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): RecyclerView.ViewHolder =
        createViewHolder(inflater, viewType, parent)

    override fun bindDelegate(item: Any, holder: RecyclerView.ViewHolder) {
        // Called while the row is bound, so the holder's layout position is the bound position.
        when (holder.itemViewType) {
            getContentViewType() -> bindContent(item, holder.layoutPosition, holder)
            FOOTER_VIEW_TYPE -> bindFooter(item, holder.layoutPosition, holder)
        }
    }

    companion object {
        const val FOOTER_VIEW_TYPE = 1112
    }
}
