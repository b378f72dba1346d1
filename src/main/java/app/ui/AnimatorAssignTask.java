/*
 * Installs a stored item animator on a page fragment's recycler view, as a Runnable so the swap
 * can be posted and run later. Both branches make the same assignment and differ only in how they
 * handle a missing view.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import net.cyteria.quran_persian.R;

public final class AnimatorAssignTask implements Runnable {
    // Selects which of the merged actions this instance runs.
    public final int type;
    /**
     * Fragment whose cached recycler view receives the animator. It must be non-null, because run
     * checks it before using it.
     */
    public final PageFragment fragment;
    /**
     * Animator to install. It may be null, which RecyclerView accepts as turning item animations
     * off.
     */
    public final RecyclerView.ItemAnimator itemAnimator;

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                PageFragment pageFragment = fragment;
                RecyclerView.ItemAnimator itemAnimator = this.itemAnimator;
                PageFragment.Companion companion = PageFragment.Companion;
                Intrinsics.checkNotNullParameter(pageFragment, "this$0");
                RecyclerView view = (RecyclerView) pageFragment.findCachedView(R.id.recyclerView);
                // If the view is gone, for example after the fragment's view was destroyed, the
                // assignment is skipped quietly.
                if (view != null) {
                    view.setItemAnimator(itemAnimator);
                }

                return;
            }
            default: {
                PageFragment pageFragment = fragment;
                RecyclerView.ItemAnimator itemAnimator = this.itemAnimator;
                PageFragment.Companion companion = PageFragment.Companion;
                Intrinsics.checkNotNullParameter(pageFragment, "this$0");
                ((RecyclerView) pageFragment.findCachedView(R.id.recyclerView)).setItemAnimator(itemAnimator);
                return;
            }
        }
    }

    /**
     * action picks the branch: 0 null-checks the view and any other value does not.
     */
    public AnimatorAssignTask(PageFragment pageFragment, RecyclerView.ItemAnimator itemAnimator, int action) {
        this.type = action;
        this.fragment = pageFragment;
        this.itemAnimator = itemAnimator;
    }
}
