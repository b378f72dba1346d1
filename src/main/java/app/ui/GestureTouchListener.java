/*
 * Turns raw touch actions on a view into a scrolling flag on the owning PageFragment. A move sets
 * the flag, and an up or cancel clears it. One class serves two different flags, picked by the
 * kind value given to the constructor.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 tracks scrollState and any other kind tracks isUserScrolling. Both return false,
 * so the view still handles the event.
 */
public final class GestureTouchListener implements View.OnTouchListener {

    public final PageFragment owner;

    public GestureTouchListener(PageFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }


    /**
     * Fixed at construction; 0 selects the scrollState branch and every other value selects the
     * isUserScrolling branch.
     */
    public final int kind;

    // actions: 1 = up, 2 = move, 3 = cancel
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (this.kind) {
            case 0: {
                PageFragment owner = this.owner;
                PageFragment.Companion companion = PageFragment.Companion;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                int action = event.getAction();
                if (action == 1) {
                    owner.setScrollState(false);
                    // Only the up action also calls performClick, so the view's click handling
                    // still runs while this listener watches the whole gesture.
                    view.performClick();
                } else if (action == 2) {
                    owner.setScrollState(true);
                } else if (action == 3) {
                    owner.setScrollState(false);
                }
                return false;
            }
            default: {
                PageFragment owner = this.owner;
                PageFragment.Companion companion = PageFragment.Companion;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                int action = event.getAction();
                if (action == 1 || action == 3) {
                    owner.setUserScrolling(false);
                    return false;
                } else if (action != 2) {
                    // Actions other than up, move and cancel, such as down, leave the flag
                    // unchanged.
                    return false;
                } else {
                    owner.setUserScrolling(true);
                    return false;
                }
            }
        }
    }
}
