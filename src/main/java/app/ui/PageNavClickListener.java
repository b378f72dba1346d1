/*
 * Handles the navigation buttons on a walkthrough page. Action 0 advances the pager when the host
 * shows its first page and finishes the activity otherwise; every other action finishes the
 * activity. The pager is found by id in the host's activity, so nothing happens unless the
 * fragment is attached.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import net.cyteria.quran.view.fragment.PageTourInfo;
import net.cyteria.quran_persian.R;

public final class PageNavClickListener implements View.OnClickListener {

    public final WalkthroughPageFragment host;
    public final int action;

    @Override
    public final void onClick(View it) {
        switch (this.action) {
            case 0: {
                WalkthroughPageFragment fragment = host;
                WalkthroughPageFragment.Companion companion = WalkthroughPageFragment.Companion;
                PageTourInfo pageTourInfo = fragment.page;
                // Example: on the first page at index 0, the pager scrolls smoothly to index 1; on
                // any later page the same button finishes the activity.
                if (pageTourInfo.isFirstPage()) {
                    // Move the pager to the next page
                    Activity parentActivity = fragment.getActivity();
                    // If the activity or the pager is missing, control reaches the outer break and
                    // nothing happens; the activity is not finished in that case.
                    if (parentActivity != null) {
                        ViewPager2 viewPager2 = (ViewPager2) parentActivity.findViewById(R.id.viewPager);
                        if (viewPager2 != null) {
                            viewPager2.setCurrentItem(viewPager2.getCurrentItem() + 1, true);
                            break;
                        }
                    }
                } else {
                    Activity parentActivity2 = fragment.getActivity();
                    if (parentActivity2 != null) {
                        parentActivity2.finish();
                    }
                }
                break;
            }
            // Any action other than 0 finishes the host activity when it is attached.
            default: {
                WalkthroughPageFragment fragment = host;
                WalkthroughPageFragment.Companion companion = WalkthroughPageFragment.Companion;
                Activity parentActivity = fragment.getActivity();
                if (parentActivity != null) {
                    parentActivity.finish();
                }
            }
        }
    }

    public PageNavClickListener(WalkthroughPageFragment host, int action) {
        this.action = action;
        this.host = host;
    }
}
