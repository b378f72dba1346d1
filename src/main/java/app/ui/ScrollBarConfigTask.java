/*
 * Applies a scroll bar size and fade duration to a recitation list's recycler view and turns its
 * vertical scroll bar on. Both branches set the same three properties. Type 0 assumes the view
 * exists, while any other type skips each step whose view lookup returns null.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import net.cyteria.quran.view.fragment.RecitationListFragment;
import net.cyteria.quran_persian.R;

public final class ScrollBarConfigTask implements Runnable {
    // Selects which of the merged actions this instance runs.
    public final int type;
    /**
     * Fragment whose cached recycler view is looked up for every setting.
     */
    public final RecitationListFragment fragment;
    /**
     * Passed to View.setScrollBarSize, which takes a size in pixels.
     */
    public final int scrollBarSize;
    /**
     * Passed to View.setScrollBarFadeDuration, which takes milliseconds.
     */
    public final int fadeDuration;

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                RecitationListFragment recitationListFragment = this.fragment;
                int size = this.scrollBarSize;
                int duration = this.fadeDuration;
                // The view is looked up for each call, and a missing view throws
                // NullPointerException on the first one.
                Intrinsics.checkNotNullParameter(recitationListFragment, "this$0");
                ((RecyclerView)recitationListFragment._$_findCachedViewById(R.id.recyclerView)).setScrollBarSize(size);
                ((RecyclerView)recitationListFragment._$_findCachedViewById(R.id.recyclerView)).setScrollBarFadeDuration(duration);
                ((RecyclerView)recitationListFragment._$_findCachedViewById(R.id.recyclerView)).setVerticalScrollBarEnabled(true);
                return;
            }
            default: {
                RecitationListFragment recitationListFragment2 = this.fragment;
                int size = this.scrollBarSize;
                int duration = this.fadeDuration;
                Intrinsics.checkNotNullParameter(recitationListFragment2, "this$0");
                // Each step looks the view up again and is skipped on its own if the view is
                // absent.
                RecyclerView recyclerView = (RecyclerView)recitationListFragment2._$_findCachedViewById(R.id.recyclerView);
                if(recyclerView != null) {
                    recyclerView.setScrollBarSize(size);
                }

                recyclerView = (RecyclerView)recitationListFragment2._$_findCachedViewById(R.id.recyclerView);
                if(recyclerView != null) {
                    recyclerView.setScrollBarFadeDuration(duration);
                }

                recyclerView = (RecyclerView)recitationListFragment2._$_findCachedViewById(R.id.recyclerView);
                if(recyclerView != null) {
                    // The scroll bar is enabled last, after its size and fade duration are set.
                    recyclerView.setVerticalScrollBarEnabled(true);
                }

                return;
            }
        }
    }

    /**
     * index becomes the type code: 0 gives the unchecked path and any other value gives the
     * null-checked one.
     */
    public ScrollBarConfigTask(RecitationListFragment recitationListFragment, int scrollBarSize, int fadeDuration, int index) {
        this.type = index;
        this.fragment = recitationListFragment;
        this.scrollBarSize = scrollBarSize;
        this.fadeDuration = fadeDuration;
    }
}
