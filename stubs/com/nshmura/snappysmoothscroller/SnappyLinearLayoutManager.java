// Stand-in for snappysmoothscroller (com.nshmura:snappysmoothscroller, not served here): a
// LinearLayoutManager whose smoothScrollToPosition scrolls until the target item snaps to the
// start, centre or end (SnapType), finishing with the given interpolator and duration. Only the
// members the app calls. (Obfuscated forms in the app: layoutManager.E.a = 1 -> setSnapType(..)
// (R8 stores an unboxed enum as ordinal + 1, so 1 = the first constant, START),
// E.b = setSnapInterpolator(..), E.c = setSnapDuration(..).)
package com.nshmura.snappysmoothscroller;

import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SnappyLinearLayoutManager extends LinearLayoutManager {

    private SnapType snapType = SnapType.VISIBLE;
    private Interpolator snapInterpolator = new DecelerateInterpolator();
    /** Milliseconds of the final snapping move; 0 or less derives it from the distance. */
    private int snapDuration = 0;

    public SnappyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setSnapType(SnapType snapType) {
        this.snapType = snapType;
    }

    public void setSnapInterpolator(Interpolator snapInterpolator) {
        this.snapInterpolator = snapInterpolator;
    }

    public void setSnapDuration(int snapDuration) {
        this.snapDuration = snapDuration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        final SnapType type = snapType;
        final Interpolator interpolator = snapInterpolator;
        final int duration = snapDuration;
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                switch (type) {
                    case START:
                        return boxStart - viewStart;
                    case END:
                        return boxEnd - viewEnd;
                    case CENTER:
                        return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
                    default:
                        return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference);
                }
            }

            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                int dx = calculateDxToMakeVisible(targetView, getHorizontalSnapPreference());
                int dy = calculateDyToMakeVisible(targetView, getVerticalSnapPreference());
                int distance = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
                int time = duration > 0 ? duration : calculateTimeForDeceleration(distance);
                if (time > 0) {
                    action.update(-dx, -dy, time, interpolator);
                }
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
