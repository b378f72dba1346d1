/*
 * One touch-listener class that does two jobs, chosen by constructor. For an index list row, it
 * starts a drag through the adapter's ItemTouchHelper on the first finger down. For a dialog, it
 * dismisses the fragment when a touch lands outside a given view. The two constructors store
 * different types in the shared target and holder fields, and kind tells onTouch which casts are
 * valid.
 */
package app.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class ViewTouchListener implements View.OnTouchListener {
    public final int kind;

    public final Object holder;

    public final Object target;

    public ViewTouchListener(IndexListAdapter indexListAdapter, RecyclerView.ViewHolder viewHolder) {
        this.kind = 0;
        this.target = indexListAdapter;
        this.holder = viewHolder;
    }
    public ViewTouchListener(View view, BaseDialogFragment fragment) {
        this.kind = 1;
        this.target = view;
        this.holder = fragment;
    }


    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        boolean handled = true;
        switch (this.kind) {
            case 0: {
                IndexListAdapter adapter = (IndexListAdapter) this.target;
                RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) this.holder;
                Intrinsics.checkNotNullParameter(adapter, "this$0");
                Intrinsics.checkNotNullParameter(viewHolder, "$viewHolder");
                // Masked action 0 is ACTION_DOWN, so the drag starts as soon as the finger touches
                // down; later actions of the gesture do nothing here.
                if (event.getActionMasked() == 0) {

                    androidx.recyclerview.widget.ItemTouchHelper touchHelper = adapter.getTouchHelper();
                    if (touchHelper != null) {
                        touchHelper.startDrag(viewHolder);
                    }

                    // The outline follows the view bounds with clipping off, so content drawn
                    // outside the bounds is not cut off.
                    viewHolder.itemView.setOutlineProvider(ViewOutlineProvider.BOUNDS);


                    viewHolder.itemView.setClipToOutline(false);
                }
                // Every event is consumed, so the row's own touch and click handling does not
                // receive these touches.
                return true;
            }
            default: {
                View view = (View) this.target;
                androidx.fragment.app.DialogFragment fragment = (BaseDialogFragment) this.holder;
                int defaultId = BaseDialogFragment.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                Rect rect = new Rect();
                view.getHitRect(rect);
                // a touch outside the view closes the fragment
                if (!rect.contains((int) event.getX(), (int) event.getY())) {
                    fragment.dismiss();
                } else {
                    // A touch inside the view returns false so the touched view still processes
                    // it.
                    handled = false;
                }
                return handled;
            }
        }
    }
}
