/*
 * Runs one of five deferred UI tasks on a PageFragment, chosen by kind. The tasks are: scroll the
 * verse list to the top, reset the zoom and scroll of the page content, enable the list's
 * scrollbar, position and reveal the list, or clear the pending-refresh flag. Every branch looks
 * up views through findCachedView and skips the work when a view is absent. Branch 1 and the
 * default branch share isRefreshPending: the default clears it, and branch 1 refreshes highlights
 * only while it is false. Because kind is final, one instance always does the same task.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;
import com.alexvasilkov.gestures.State;
import com.alexvasilkov.gestures.views.GestureFrameLayout;
import net.cyteria.quran.view.fragment.PlayState;
import net.cyteria.quran_persian.R;

public final class ScrollRunnable implements Runnable {
    /**
     * 0, 1, 2 and 3 each select their own branch; any other value falls to the default branch.
     */
    public final int kind;
    public final PageFragment owner;

    public ScrollRunnable(PageFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        boolean z = false;
        switch (this.kind) {
            case 0:
                PageFragment pageFragment = this.owner;
                PageFragment.Companion companion = PageFragment.Companion;
                Intrinsics.checkNotNullParameter(pageFragment, "this$0");
                // The lookup can return null, so each step after it tolerates a missing view.
                RecyclerView recyclerView = (RecyclerView)pageFragment.findCachedView(R.id.recyclerView);
                RecyclerView.LayoutManager layoutManager;
                if(recyclerView == null) {
                    layoutManager = null;
                } else {
                    layoutManager = recyclerView.getLayoutManager();
                }
                LinearLayoutManager instanceChecked;
                // Only a LinearLayoutManager offers scrollToPositionWithOffset, so any other
                // manager, or none, makes this branch do nothing.
                if(layoutManager instanceof LinearLayoutManager) {
                    instanceChecked = (LinearLayoutManager)layoutManager;
                } else {
                    instanceChecked = null;
                }
                if(instanceChecked != null) {
                    // Puts the first item flush with the top edge: position 0, offset 0 pixels.
                    instanceChecked.scrollToPositionWithOffset(0, 0);
                    return;
                }
                return;
            case 1:
                PageFragment pageFragment2 = this.owner;
                PageFragment.Companion companion2 = PageFragment.Companion;
                Intrinsics.checkNotNullParameter(pageFragment2, "this$0");
                // Highlights are refreshed only when no refresh is pending and the highlight type
                // is not Play. This check runs even when contentView turns out to be missing
                // below.
                if (!pageFragment2.isRefreshPending && pageFragment2.highlightType != PlayState.Play) {
                    pageFragment2.refreshHighlights();
                }
                GestureFrameLayout contentView = (GestureFrameLayout) pageFragment2.findCachedView(R.id.contentView);
                if (contentView != null) {
                    // Edits a copy of the gesture state, moving it to the origin at zoom 1 around
                    // pivot (0, 0). The copy is written back with set, and updateState is called
                    // so the controller applies the whole reset in one step.
                    State zoomMatrix = ((GestureFrameLayout) pageFragment2.findCachedView(R.id.contentView)).getController().getState().copy();
                    zoomMatrix.translateTo(0.0f, 0.0f);
                    zoomMatrix.zoomTo(1.0f, 0.0f, 0.0f);
                    ((GestureFrameLayout) pageFragment2.findCachedView(R.id.contentView)).getController().getState().set(zoomMatrix);
                    ((GestureFrameLayout) pageFragment2.findCachedView(R.id.contentView)).getController().updateState();
                    ViewParent parent = ((GestureFrameLayout) pageFragment2.findCachedView(R.id.contentView)).getParent();
                    // The cast below needs a ScrollView, so any other parent type is replaced by
                    // null and the scroll reset is skipped instead of throwing ClassCastException.
                    if (!(parent instanceof ScrollView)) {
                        parent = null;
                    }
                    ScrollView scrollView = (ScrollView) parent;
                    if (scrollView != null) {
                        scrollView.setScrollY(0);
                    }
                    ScrollView currentScrollView = (ScrollView) pageFragment2.findCachedView(R.id.contentViewScrollView);
                    // The offset is read before the scrollTo below resets it, so
                    // highlightPendingCount keeps the position from before the reset (0 when the
                    // scroll view is missing). Swapping these two steps would store 0 here.
                    pageFragment2.highlightPendingCount = currentScrollView == null ? 0 : currentScrollView.getScrollY();
                    ScrollView contentViewScrollView = (ScrollView) pageFragment2.findCachedView(R.id.contentViewScrollView);
                    if (contentViewScrollView != null) {
                        contentViewScrollView.scrollTo(0, 0);
                    }
                    // Reached only when contentView exists, after both the zoom reset and the
                    // scroll reset.
                    pageFragment2.updateZoomIcon();
                    return;
                }
                return;
            case 2:
                PageFragment pageFragment3 = this.owner;
                PageFragment.Companion companion3 = PageFragment.Companion;
                Intrinsics.checkNotNullParameter(pageFragment3, "this$0");
                RecyclerView recyclerView2 = (RecyclerView) pageFragment3.findCachedView(R.id.recyclerView);
                if (recyclerView2 != null) {
                    recyclerView2.setVerticalScrollBarEnabled(true);
                    return;
                }
                return;
            case 3:
                PageFragment pageFragment4 = this.owner;
                PageFragment.Companion companion4 = PageFragment.Companion;
                Intrinsics.checkNotNullParameter(pageFragment4, "this$0");
                // Positioning runs only while isDataLoaded is false; once it is true, this branch
                // just makes the list visible.
                if(!pageFragment4.isDataLoaded) {
                    RecyclerView recyclerView3 = (RecyclerView)pageFragment4.findCachedView(R.id.recyclerView);
                    RecyclerView.LayoutManager layoutManager2;
                    if(recyclerView3 == null) {
                        layoutManager2 = null;
                    } else {
                        layoutManager2 = recyclerView3.getLayoutManager();
                    }
                    LinearLayoutManager instanceChecked2;
                    if(layoutManager2 instanceof LinearLayoutManager) {
                        instanceChecked2 = (LinearLayoutManager)layoutManager2;
                    } else {
                        instanceChecked2 = null;
                    }
                    if(instanceChecked2 != null) {
                        // Targets position 1 twice, first at offset 0 and then 1 pixel down. Each
                        // call sets the layout manager's pending target, so the last call made
                        // before layout wins.
                        instanceChecked2.scrollToPositionWithOffset(1, 0);
                    }
                    RecyclerView recyclerView4 = (RecyclerView)pageFragment4.findCachedView(R.id.recyclerView);
                    RecyclerView.LayoutManager layoutManager3;
                    if(recyclerView4 == null) {
                        layoutManager3 = null;
                    } else {
                        layoutManager3 = recyclerView4.getLayoutManager();
                    }
                    LinearLayoutManager instanceChecked3;
                    if(layoutManager3 instanceof LinearLayoutManager) {
                        instanceChecked3 = (LinearLayoutManager)layoutManager3;
                    } else {
                        instanceChecked3 = null;
                    }
                    if(instanceChecked3 != null) {
                        instanceChecked3.scrollToPositionWithOffset(1, 1);
                    }
                    // When imageView shows a drawable, the target moves back to position 0 with a
                    // 1-pixel offset, so the list starts at item 0. Without a drawable, position 1
                    // stays the target.
                    ImageView imageView = (ImageView)pageFragment4.findCachedView(R.id.imageView);
                    Drawable drawable = null;
                    if(imageView != null) {
                        drawable = imageView.getDrawable();
                    }
                    if(drawable != null) {
                        z = true;
                    }
                    if (z) {
                        RecyclerView recyclerView5 = (RecyclerView)pageFragment4.findCachedView(R.id.recyclerView);
                        RecyclerView.LayoutManager layoutManager4;
                        if(recyclerView5 == null) {
                            layoutManager4 = null;
                        } else {
                            layoutManager4 = recyclerView5.getLayoutManager();
                        }
                        LinearLayoutManager instanceChecked4 = null;
                        if(layoutManager4 instanceof LinearLayoutManager) {
                            instanceChecked4 = (LinearLayoutManager)layoutManager4;
                        }
                        if (instanceChecked4 != null) {
                            instanceChecked4.scrollToPositionWithOffset(0, 1);
                        }
                    }
                }
                // Runs for both values of isDataLoaded, making the list fully opaque as the last
                // step.
                RecyclerView recyclerView6 = (RecyclerView)pageFragment4.findCachedView(R.id.recyclerView);
                if(recyclerView6 != null) {
                    recyclerView6.setAlpha(1.0f);
                    return;
                }
                return;
            default:
                PageFragment pageFragment5 = this.owner;
                PageFragment.Companion companion5 = PageFragment.Companion;
                Intrinsics.checkNotNullParameter(pageFragment5, "this$0");
                // Clearing the flag lets the next kind 1 run call refreshHighlights again, unless
                // the highlight type is Play.
                pageFragment5.isRefreshPending = false;
                return;
        }
    }
}
