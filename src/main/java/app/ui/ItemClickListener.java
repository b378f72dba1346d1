/*
 * Forwards a tap on a list row to the adapter's listener as an item long-click, passing the row
 * position and the row's item view. The position is the one captured when the listener was built.
 * Both kind branches run the same steps, so kind does not change the outcome. When the adapter has
 * no listener set, the tap is ignored.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final IndexListAdapter owner;
    /**
     * Captured once at construction; onClick does not read the holder's current position again.
     */
    public final int position;
    public final RecyclerView.ViewHolder viewHolder;

    public ItemClickListener(IndexListAdapter indexListAdapter, int position, RecyclerView.ViewHolder viewHolder, int kind) {
        this.kind = kind;
        this.owner = indexListAdapter;
        this.position = position;
        this.viewHolder = viewHolder;
    }




    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                IndexListAdapter adapter = this.owner;
                int i = this.position;
                RecyclerView.ViewHolder holder = this.viewHolder;
                Intrinsics.checkNotNullParameter(adapter, "this$0");
                // Throws NullPointerException if the adapter or holder was null at construction,
                // before the listener is checked.
                Intrinsics.checkNotNullParameter(holder, "$viewHolder");
                OnItemLongClickListener listener = adapter.listener;
                if (listener != null) {
                    View itemView = holder.itemView;
                    Intrinsics.checkNotNullExpressionValue(itemView, "viewHolder.itemView");
                    listener.onItemLongClick(i, itemView);
                    return;
                }
                return;
            default:
                IndexListAdapter adapter2 = this.owner;
                int i2 = this.position;
                RecyclerView.ViewHolder holder2 = this.viewHolder;
                Intrinsics.checkNotNullParameter(adapter2, "this$0");
                Intrinsics.checkNotNullParameter(holder2, "$viewHolder");
                OnItemLongClickListener listener2 = adapter2.listener;
                if (listener2 != null) {
                    View itemView2 = holder2.itemView;
                    Intrinsics.checkNotNullExpressionValue(itemView2, "viewHolder.itemView");
                    listener2.onItemLongClick(i2, itemView2);
                    return;
                }
                return;
        }
    }
}
