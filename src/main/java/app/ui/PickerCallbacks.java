/*
 * Handles events from the two wheel pickers of the ayah range selector, all reporting to one
 * fragment. As a scroll state listener, it keeps the fragment's notifyListenerDirectly flag true
 * only while the reported state is 0. As an item callback, it writes the chosen ayah into the
 * fragment's shared range, as the start for type 0 or the end for any other type. It then
 * refreshes the header labels and rebuilds and announces that picker's accessibility description.
 * For type 2, a scroll change only null-checks the fragment.
 */
package app.ui;

import android.widget.LinearLayout;

import app.audio.ResourceUtils;
import app.arabic.ItemCallback;
import app.quran.Surah;
import net.cyteria.quran.thirdparty.WheelView;

import kotlin.jvm.internal.Intrinsics;

import net.cyteria.quran.store.AyahRange;
import net.cyteria.quran.thirdparty.OptionsPickerView;
import net.cyteria.quran_persian.R;

public final class PickerCallbacks implements WheelView.OnPickerScrollStateChangedListener, ItemCallback {
    // Selects which of the merged actions this instance runs.
    public final int type;
    /**
     * Fragment whose ayahRange, fromAyahs and toAyahs lists, flag and picker views these callbacks
     * read and write.
     */
    public final AyahRangeSelectorFragment fragment;

    @Override
    public void onPickerScrollStateChanged(int state) {
        switch (type) {
            case 2: {
                AyahRangeSelectorFragment selectorFragment = this.fragment;
                AyahRangeSelectorFragment.Companion companion = AyahRangeSelectorFragment.Companion;
                Intrinsics.checkNotNullParameter(selectorFragment, "this$0");
                return;
            }
            default: {
                AyahRangeSelectorFragment selectorFragment = this.fragment;
                AyahRangeSelectorFragment.Companion companion1 = AyahRangeSelectorFragment.Companion;
                Intrinsics.checkNotNullParameter(selectorFragment, "this$0");
                // Reassigned on every state change, so the flag follows the latest state rather
                // than keeping an earlier one.
                selectorFragment.notifyListenerDirectly = state == 0;
                return;
            }
        }
    }

    @Override
    public void accept(int index1, Object item1, int index2, Object item2, int index3, Object item3, int flags) {
        switch (type) {
            case 0: {
                AyahRangeSelectorFragment ayahRangeSelectorFragment = this.fragment;
                AyahRangeSelectorFragment.Companion companion = AyahRangeSelectorFragment.Companion;
                Intrinsics.checkNotNullParameter(ayahRangeSelectorFragment, "this$0");
                // The range must already be set. Otherwise the else branch throws
                // UninitializedPropertyAccessException before anything changes.
                AyahRange ayahRange = ayahRangeSelectorFragment.ayahRange;
                if (ayahRange != null) {
                    // Only index1, the first wheel's position, is used. It indexes fromAyahs, and
                    // a position outside the list makes get throw IndexOutOfBoundsException.
                    ayahRange.setFromAyah(ayahRangeSelectorFragment.fromAyahs.get(index1));
                    ayahRangeSelectorFragment.updateHeaderLabels();
                    LinearLayout layout = (OptionsPickerView) ayahRangeSelectorFragment._$_findCachedViewById(R.id.fromPickerView);
                    // The description is the localized From label and a line break, followed by
                    // the ayah format string filled with the start ayah's surah name and its
                    // number within that surah.
                    StringBuilder builder = new StringBuilder()
                            .append(ResourceUtils.getString(R.string.AyahRangeSelectorViewController_From)).append('\n');
                    Object[] args = new Object[2];
                    AyahRange surahRange = ayahRangeSelectorFragment.ayahRange;
                    if (surahRange == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
                        throw null;
                    }
                    Surah surah = surahRange.getFromAyah().getSurah();
                    // A start ayah with no surah passes null into the format arguments instead of
                    // failing.
                    args[0] = surah == null ? null : surah.getName();
                    AyahRange numberRange = ayahRangeSelectorFragment.ayahRange;
                    if (numberRange == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
                        throw null;
                    }
                    args[1] = numberRange.getFromAyah().numberInSurah;
                    // The picker's own description is set and then announced, so screen readers
                    // speak the new selection straight away.
                    layout.setContentDescription(builder.append(ResourceUtils.getStringFormatted(R.string.AyahRangeSelectorViewController_Ayah,
                            args)).toString());
                    ((OptionsPickerView) ayahRangeSelectorFragment._$_findCachedViewById(R.id.fromPickerView)).announceForAccessibility(((OptionsPickerView) ayahRangeSelectorFragment._$_findCachedViewById(R.id.fromPickerView)).getContentDescription());
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
                    throw null;
                }
            }
            // Mirrors the start branch for the end of the range, using toAyahs, the To label and
            // the to picker.
            default: {
                AyahRangeSelectorFragment ayahRangeSelectorFragment2 = this.fragment;
                AyahRangeSelectorFragment.Companion companion1 = AyahRangeSelectorFragment.Companion;
                Intrinsics.checkNotNullParameter(ayahRangeSelectorFragment2, "this$0");
                AyahRange ayahRange2 = ayahRangeSelectorFragment2.ayahRange;
                if (ayahRange2 != null) {
                    // As above, index1 must be a valid position in toAyahs.
                    ayahRange2.setToAyah(ayahRangeSelectorFragment2.toAyahs.get(index1));
                    ayahRangeSelectorFragment2.updateHeaderLabels();
                    LinearLayout layout = (OptionsPickerView) ayahRangeSelectorFragment2._$_findCachedViewById(R.id.toPickerView);
                    StringBuilder builder = new StringBuilder()
                            .append(ResourceUtils.getString(R.string.AyahRangeSelectorViewController_To)).append('\n');
                    Object[] args = new Object[2];
                    AyahRange surahRange = ayahRangeSelectorFragment2.ayahRange;
                    if (surahRange == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
                        throw null;
                    }
                    Surah surah = surahRange.getToAyah().getSurah();
                    // A null surah again becomes a null format argument.
                    args[0] = surah == null ? null : surah.getName();
                    AyahRange numberRange = ayahRangeSelectorFragment2.ayahRange;
                    if (numberRange == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
                        throw null;
                    }
                    args[1] = numberRange.getToAyah().numberInSurah;
                    layout.setContentDescription(builder.append(ResourceUtils.getStringFormatted(R.string.AyahRangeSelectorViewController_Ayah,
                            args)).toString());
                    ((OptionsPickerView) ayahRangeSelectorFragment2._$_findCachedViewById(R.id.toPickerView)).announceForAccessibility(((OptionsPickerView) ayahRangeSelectorFragment2._$_findCachedViewById(R.id.toPickerView)).getContentDescription());
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("ayahRange");
                    throw null;
                }
            }
        }
    }

    /**
     * index becomes the type code: 0 handles the start picker, and any other value handles the end
     * picker for item events.
     */
    public PickerCallbacks(AyahRangeSelectorFragment ayahRangeSelectorFragment, int index) {
        this.type = index;
        this.fragment = ayahRangeSelectorFragment;
    }
}
