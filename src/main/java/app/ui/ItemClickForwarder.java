/*
 * Forwards a click on a RecyclerView row to a callback as the row's adapter position and view.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemClickForwarder implements View.OnClickListener {

    public final RecyclerView recyclerView;
    public final View itemView;
    public final OnItemClickListener clickCallback;

    @Override
    public final void onClick(View view) {
        // The view passed to onClick is ignored; the stored itemView is used for both the lookup
        // and the callback.
        RecyclerView recyclerView = this.recyclerView;
        View itemView = this.itemView;
        OnItemClickListener clickListener = clickCallback;
        // Passes the clicked item's position in the list together with its view
        int position = recyclerView.getChildViewHolder(itemView).getAdapterPosition();
        // Clicks on a holder whose adapter position is unknown are dropped, so the callback only
        // gets real positions.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        clickListener.onItemClick2(position, itemView);
    }

    public ItemClickForwarder(RecyclerView recyclerView, View itemView, OnItemClickListener clickCallback) {
        this.recyclerView = recyclerView;
        this.itemView = itemView;
        this.clickCallback = clickCallback;
    }
}
