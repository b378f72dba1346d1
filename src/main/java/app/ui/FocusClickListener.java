/*
 * Click listener with three behaviours picked by kind, which each constructor fixes from the types
 * it receives. owner and target are stored as Object and cast back in onClick. Kind 0 (download
 * list) and kind 2 (surah list) focus the fragment's search view and ask the activity's input
 * method manager to show the soft keyboard for the captured text view. Kind 1 (page) reports the
 * clicked view's Integer tag to the page's listener, then closes the reader if the content scroll
 * view is visible.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import app.quran.Glyph;
import net.cyteria.quran_persian.R;

public final class FocusClickListener implements View.OnClickListener {
    /**
     * Only the constructors set this, to 0, 1 or 2. It must match the runtime types of owner and
     * target, or the casts in onClick throw ClassCastException.
     */
    public final int kind;
    public final Object owner;
    public final Object target;

    @Override
    public final void onClick(View view) {
        Integer num;
        switch (kind) {
            case 0:
                DownloadManagerListFragment downloadFragment = (DownloadManagerListFragment) owner;
                TextView textView1 = (TextView) target;
                DownloadManagerListFragment.DownloadListCompanion companion = DownloadManagerListFragment.Companion;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(downloadFragment, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(textView1, "$textView");
                ((SearchView) downloadFragment.findRecyclerViewById(R.id.searchView)).requestFocus();
                Activity downloadActivity = downloadFragment.getActivity();
                // A detached fragment returns null from getActivity, and the keyboard request is
                // then skipped instead of failing.
                InputMethodManager inputMethodManager = (InputMethodManager) (downloadActivity == null ? null : downloadActivity.getSystemService("input_method"));
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(textView1, 1);
                    return;
                }
                return;
            case 1:
                PageFragment pageFragment = (PageFragment) owner;
                Glyph glyph = (Glyph) target;
                PageFragment.Companion companion2 = PageFragment.Companion;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pageFragment, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(glyph, "$glyph");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "it");
                // Only an Integer tag is forwarded. A missing or differently typed tag skips
                // onItemChanged, but the visibility check below still runs.
                Object tag = view.getTag();
                if (tag instanceof Integer) {
                    num = (Integer) tag;
                } else {
                    num = null;
                }
                if (num != null) {
                    ReaderCallbacks readerCallbacks = pageFragment.listener;
                    // listener is a late-initialised property. Reading it before assignment throws
                    // UninitializedPropertyAccessException rather than a NullPointerException.
                    if (readerCallbacks == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("listener");
                        throw null;
                    }
                    readerCallbacks.onItemChanged(num.intValue(), pageFragment);
                }
                // When the content scroll view is visible (View.VISIBLE), onClose is sent after
                // the item change, so one tap both selects and closes.
                if (((ScrollView) pageFragment.findCachedView(R.id.contentViewScrollView)).getVisibility() == 0) {
                    ReaderCallbacks readerCallbacks2 = pageFragment.listener;
                    if (readerCallbacks2 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("listener");
                        throw null;
                    }
                    readerCallbacks2.onClose();
                    return;
                }
                return;
            default:
                // Any kind other than 0 or 1 lands here, so an unexpected kind value runs the
                // surah-list branch.
                SurahListFragment surahListFragment = (SurahListFragment) owner;
                TextView textView = (TextView) target;
                SurahListFragment.Companion companion3 = SurahListFragment.Companion;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(surahListFragment, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(textView, "$textView");
                ((SearchView) surahListFragment.findCachedView(R.id.searchView)).requestFocus();
                Activity surahActivity = surahListFragment.getActivity();
                InputMethodManager inputMethodManager2 = (InputMethodManager) (surahActivity == null ? null : surahActivity.getSystemService("input_method"));
                if (inputMethodManager2 != null) {
                    inputMethodManager2.showSoftInput(textView, 1);
                    return;
                }
                return;
        }
    }

    /**
     * Each constructor sets kind from its parameter types, which keeps the casts in onClick
     * matching the stored objects.
     */
    public FocusClickListener(SurahListFragment surahListFragment, TextView textView) {
        kind = 2;
        this.owner = surahListFragment;
        this.target = textView;
    }

    public FocusClickListener(PageFragment pageFragment, Glyph glyph) {
        kind = 1;
        this.owner = pageFragment;
        this.target = glyph;
    }

    public FocusClickListener(DownloadManagerListFragment downloadFragment, TextView textView1) {
        kind = 0;
        this.owner = downloadFragment;
        this.target = textView1;
    }
}
