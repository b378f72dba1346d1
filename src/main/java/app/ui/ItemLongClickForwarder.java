/*
 * Forwards a long press on a RecyclerView row to a callback with the row's adapter position and
 * view, and always reports the press as handled.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemLongClickForwarder implements View.OnLongClickListener {

    public final RecyclerView recyclerView;
    public final View itemView;
    public final ItemClickListener2 longClickCallback;


    @Override
    public final boolean onLongClick(View view) {
        // Unlike ItemClickForwarder there is no NO_POSITION check, so the callback can receive
        // RecyclerView.NO_POSITION.
        RecyclerView recyclerView = this.recyclerView;
        View itemView = this.itemView;
        ItemClickListener2 clickListener = longClickCallback;
        // Passes the long-pressed item's position in the list together with its view
        clickListener.onItemClick(recyclerView.getChildViewHolder(itemView).getAdapterPosition(), itemView);
        // Returning true consumes the long press, so no click is also delivered for the same
        // touch.
        return true;
    }

    public ItemLongClickForwarder(RecyclerView recyclerView, View itemView, ItemClickListener2 longClickCallback) {
        this.recyclerView = recyclerView;
        this.itemView = itemView;
        this.longClickCallback = longClickCallback;
    }

}
