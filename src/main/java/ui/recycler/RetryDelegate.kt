/*
 * Specialises ItemDelegate into two row kinds, retry rows and content rows, told apart per
 * position by isRetryType and isContentType. getViewTypeFor maps them to view type 1111 or
 * getContentViewType, createViewHolder maps those types back to holders, and onBindContent
 * dispatches to bindRetry or bindContent. Positions matching neither get null and fall through to
 * the adapter's defaults.
 */
package ui.recycler

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Delegate contract for handling retry UI and retry view-types.
 */
interface RetryDelegate : ItemDelegate {

    /**
     * The value from getRetryViewType is passed to inflate as a layout resource id, and the !!
     * throws if it is null.
     */
    fun createRetryViewHolder(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): RecyclerView.ViewHolder {
        return SimpleViewHolder(inflater.inflate(
            this.getRetryViewType()!!, parent, false))
    }

    fun bindRetry(item: Any, position: Int, holder: RecyclerView.ViewHolder)

    fun getRetryViewType(): Int?

    fun isRetryType(position: Int): Boolean

    override fun onBindContent(item: Any, position: Int, holder: RecyclerView.ViewHolder) {
        if (isRetryType(position)) {
            bindRetry(item, position, holder)
        } else if (isContentType(position)) {
            bindContent(item, position, holder)
        }
    }

    override fun createViewHolder(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): RecyclerView.ViewHolder? {
        // 1111 is the view type used for the retry row
        return if (viewType == 1111 && this.getRetryViewType() != null)
            createRetryViewHolder(inflater, viewType, parent)

        else if (viewType == getContentViewType())
            createContentViewHolder(inflater, viewType, parent)

        else null
    }

    override fun getViewTypeFor(position: Int): Int? {
        return if (isRetryType(position))
            1111

        else if (isContentType(position))
            getContentViewType()

        else null
    }

    override fun createContentViewHolder(
        inflater: LayoutInflater,
        viewType: Int,
        parent: ViewGroup,
    ): RecyclerView.ViewHolder {
        // Content holders inflate getHeaderLayoutId, whatever viewType was requested.
        return SimpleViewHolder(inflater.inflate(
            this.getHeaderLayoutId(), parent, false))
    }
}
