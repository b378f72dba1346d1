/*
 * Click handler for a walkthrough screen with three actions chosen by kind. Kind 0 finishes the
 * hosting activity. Kind 1 moves the view pager one page forward, and any other kind moves it one
 * page back, both with smooth scrolling.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import kotlin.jvm.internal.Intrinsics;
import net.cyteria.quran_persian.R;

public final class PagerNavigationListener implements View.OnClickListener {
    public final int kind;
    public final WalkthroughFragment owner;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                Fragment fragment = owner;
                WalkthroughFragment.Companion companion = WalkthroughFragment.Companion;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                Activity activity = fragment.getActivity();
                // A detached fragment has no activity, so the click then does nothing.
                if (activity != null) {
                    activity.finish();
                    return;
                }
                return;
            case 1:
                WalkthroughFragment walkthroughFragment = owner;
                WalkthroughFragment.Companion companion2 = WalkthroughFragment.Companion;
                Intrinsics.checkNotNullParameter(walkthroughFragment, "this$0");
                ((ViewPager2) walkthroughFragment.getCachedView(R.id.viewPager)).setCurrentItem(((ViewPager2) walkthroughFragment.getCachedView(R.id.viewPager)).getCurrentItem() + 1, true);
                return;
            default:
                WalkthroughFragment walkthroughFragment2 = owner;
                WalkthroughFragment.Companion companion3 = WalkthroughFragment.Companion;
                Intrinsics.checkNotNullParameter(walkthroughFragment2, "this$0");
                ((ViewPager2) walkthroughFragment2.getCachedView(R.id.viewPager)).setCurrentItem(((ViewPager2) walkthroughFragment2.getCachedView(R.id.viewPager)).getCurrentItem() - 1, true);
                return;
        }
    }

    public PagerNavigationListener(WalkthroughFragment walkthroughFragment, int kind) {
        this.kind = kind;
        this.owner = walkthroughFragment;
    }
}
