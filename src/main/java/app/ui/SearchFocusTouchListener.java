/*
 * Touch listener that clears the search view's focus on the owning SearchFragment, and a null
 * search view is skipped. It returns false every time, so the touch is not consumed and the
 * touched view still handles it.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import net.cyteria.quran.view.fragment.SearchFragment;

public final class SearchFocusTouchListener implements View.OnTouchListener {
    public final int kind;
    public final SearchFragment owner;

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // All three branches are identical, so the value of kind makes no difference to behaviour.
        switch (kind) {
            case 0:
                SearchFragment searchFragment = owner;
                SearchView searchView = searchFragment.getSearchView();
                if (searchView != null) {
                    searchView.clearFocus();
                }
                return false;
            case 1:
                SearchFragment searchFragment2 = owner;
                SearchView searchView2 = searchFragment2.getSearchView();
                if (searchView2 != null) {
                    searchView2.clearFocus();
                }
                return false;
            default:
                SearchFragment searchFragment3 = owner;
                SearchView searchView3 = searchFragment3.getSearchView();
                if (searchView3 != null) {
                    searchView3.clearFocus();
                }
                return false;
        }
    }

    /**
     * kind is stored but only selects between identical branches.
     */
    public SearchFocusTouchListener(SearchFragment searchFragment, int kind) {
        this.kind = kind;
        this.owner = searchFragment;
    }
}
