/*
 * Handles clicks on the ayah range selector's buttons, chosen by a type code. Type 0 confirms and
 * sends the result, 1 switches editing to the start of the range, and any other value switches to
 * the end. A switch re-applies the departing picker's position and fills the picker for the new
 * side. It then sets selectedSide and refreshes labels and visibility, in that order, so the
 * labels and the shown picker match the new side.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import net.cyteria.quran.thirdparty.OptionsPickerView;
import net.cyteria.quran_persian.R;

public final class PickerClickListener implements View.OnClickListener {
    // Selects which of the merged actions this instance runs.
    public final int type;
    /**
     * Fragment whose pickers, selectedSide and result this handler acts on.
     */
    public final AyahRangeSelectorFragment fragment;

    @Override
    public final void onClick(View v) {
        switch (type) {
            case 0: {
                AyahRangeSelectorFragment ayahRangeSelectorFragment = this.fragment;
                AyahRangeSelectorFragment.Companion companion = AyahRangeSelectorFragment.Companion;
                Intrinsics.checkNotNullParameter(ayahRangeSelectorFragment, "this$0");
                ayahRangeSelectorFragment.notifyResult();
                return;
            }
            case 1: {
                AyahRangeSelectorFragment ayahRangeSelectorFragment = this.fragment;
                AyahRangeSelectorFragment.Companion companion = AyahRangeSelectorFragment.Companion;
                Intrinsics.checkNotNullParameter(ayahRangeSelectorFragment, "this$0");
                // requireView throws if the fragment's view is gone. The departing picker has its
                // current position set again before the other side is filled.
                OptionsPickerView pickerView = (OptionsPickerView) ayahRangeSelectorFragment.requireView().findViewById(R.id.toPickerView);
                pickerView.setOpt1SelectedPosition(pickerView.getOpt1SelectedPosition());
                ayahRangeSelectorFragment.populateFromPicker();
                // 0 marks the start side. updateHeaderLabels and updatePickerVisibility read it,
                // so it must be set before they run.
                ayahRangeSelectorFragment.selectedSide = 0;
                ayahRangeSelectorFragment.updateHeaderLabels();
                ayahRangeSelectorFragment.updatePickerVisibility();
                return;
            }
            default: {
                AyahRangeSelectorFragment ayahRangeSelectorFragment = this.fragment;
                AyahRangeSelectorFragment.Companion companion = AyahRangeSelectorFragment.Companion;
                Intrinsics.checkNotNullParameter(ayahRangeSelectorFragment, "this$0");
                OptionsPickerView pickerView = (OptionsPickerView) ayahRangeSelectorFragment.requireView().findViewById(R.id.fromPickerView);
                pickerView.setOpt1SelectedPosition(pickerView.getOpt1SelectedPosition());
                ayahRangeSelectorFragment.populateToPicker();
                // 1 marks the end side and is likewise set before labels and visibility are
                // refreshed.
                ayahRangeSelectorFragment.selectedSide = 1;
                ayahRangeSelectorFragment.updateHeaderLabels();
                ayahRangeSelectorFragment.updatePickerVisibility();
                return;
            }
        }
    }

    public PickerClickListener(AyahRangeSelectorFragment ayahRangeSelectorFragment, int index) {
        this.type = index;
        this.fragment = ayahRangeSelectorFragment;
    }
}
