/*
 * Draws an adapter-supplied view above each item whose position isHeaderPosition2 accepts.
 * getItemOffsets measures the view, caches it by position and reserves its height as a top offset.
 * onDraw paints each cached view in that reserved gap. getHeaderView2 must return a view for every
 * accepted position.
 */
package app.arabic;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class TopDecoration extends RecyclerView.ItemDecoration {
    public TopAdapter adapter;
    /**
     * Keyed by adapter position; getItemOffsets fills and clears it, and onDraw reads it.
     */
    public SparseArray<View> headerViews;

    public TopDecoration(TopAdapter adapter) {
        this.adapter = adapter;
        headerViews = new SparseArray<>();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        if (pos != RecyclerView.NO_POSITION && this.adapter.isHeaderPosition2(pos)) {
            View header = this.adapter.getHeaderView2(pos);
            // The view is cached here because onDraw draws headerViews.get(pos). A header position that
            // has not passed through getItemOffsets would be drawn as null.
            headerViews.put(pos, header);
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Sizes come from the display, not the RecyclerView: with MATCH_PARENT, a 720 px
            // display width and 8 px padding on each side, the header width is exactly 704 px.
            DisplayMetrics displayMetrics = parent.getContext().getResources().getDisplayMetrics();
            int widthSpec = View.MeasureSpec.makeMeasureSpec(
                    displayMetrics.widthPixels, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(
                    displayMetrics.heightPixels, View.MeasureSpec.EXACTLY);
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
            // A WRAP_CONTENT height becomes AT_MOST the display height minus vertical padding, so
            // the header keeps its natural height.
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);
            header.measure(childWidthSpec, childHeightSpec);
            // Laid out at the origin so getHeight() equals the measured height. The canvas
            // translation in onDraw supplies the real position.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            // The top offset pushes the item down by the header height and leaves room above it
            // for onDraw.
            outRect.top = header.getHeight();
        } else {
            // Drops the cached view when a position stops being a header; NO_POSITION lands here
            // too and removes nothing, since it is never stored.
            headerViews.remove(pos);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // onDraw runs before the children are drawn, so headers sit beneath item content.
        for (int index = 0; index < parent.getChildCount(); index += 1) {
            View child = parent.getChildAt(index);
            int pos = parent.getChildAdapterPosition(child);
            if (pos != RecyclerView.NO_POSITION) {
                if (this.adapter.isHeaderPosition2(pos)) {
                    c.save();
                    View header = this.headerViews.get(pos);
                    // Moves the origin up by the header height from the child's top edge, into the
                    // gap the top offset reserved; getY follows item animations.
                    c.translate(0, child.getY() - header.getHeight());
                    header.draw(c);
                    c.restore();
                }
            }
        }
    }

    public interface TopAdapter {

        View getHeaderView2(int position);

        boolean isHeaderPosition2(int position);

    }

}
