/*
 * Handles the range selector's buttons, with kind choosing the action: 0 confirms the selection, 1
 * shows the start side and any other kind shows the end side. Both side switches follow the same
 * order on opposite pickers. Each re-applies the other picker's first-column position, refreshes
 * the surah list for the side being shown, sets selectedTab, then updates the labels and the
 * picker visibility.
 */
package app.ui;

import android.view.View;

import net.cyteria.quran.thirdparty.OptionsPickerView;
import net.cyteria.quran_persian.R;

public final class PickerClickListener2 implements View.OnClickListener {
    public final int kind;
    public final AyahRangeSelectorFragment2 owner;

    @Override
    public final void onClick(View view) {

        switch (kind) {
            case 0:
                // Kind 1 goes to view_1, and every value other than 0 and 1 goes to view_2.
                view_0(view);
                break;
            case 1:
                view_1(view);
                break;
            default:
                view_2(view);
                break;
        }
    }

    void view_0(View view) {
        AyahRangeSelectorFragment2 ayahRangeSelectorFragment2 = owner;
        AyahRangeSelectorFragment2.Companion companion = AyahRangeSelectorFragment2.Companion;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ayahRangeSelectorFragment2, "this$0");
        ayahRangeSelectorFragment2.confirmSelection();
    }

    void view_1(View view) {
        AyahRangeSelectorFragment2 ayahRangeSelectorFragment2 = owner;
        AyahRangeSelectorFragment2.Companion companion = AyahRangeSelectorFragment2.Companion;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ayahRangeSelectorFragment2, "this$0");
        OptionsPickerView optionsPickerView = (OptionsPickerView) ayahRangeSelectorFragment2.findCachedView(R.id.toPickerView);
        // Writes the end picker's current first-column position back to itself, which only runs
        // the setter again with an unchanged value.
        optionsPickerView.setOpt1SelectedPosition(((OptionsPickerView) ayahRangeSelectorFragment2.findCachedView(R.id.toPickerView)).getOpt1SelectedPosition());
        ayahRangeSelectorFragment2.refreshFromSurahs();
        // 0 pairs with the from side. It is set before the two update calls so that both see the
        // new tab.
        ayahRangeSelectorFragment2.selectedTab = 0;
        ayahRangeSelectorFragment2.updateButtonLabels();
        ayahRangeSelectorFragment2.updatePickerVisibility();
    }

    void view_2(View view) {
        AyahRangeSelectorFragment2 ayahRangeSelectorFragment2 = owner;
        AyahRangeSelectorFragment2.Companion companion = AyahRangeSelectorFragment2.Companion;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ayahRangeSelectorFragment2, "this$0");
        OptionsPickerView optionsPickerView = (OptionsPickerView) ayahRangeSelectorFragment2.findCachedView(R.id.fromPickerView);
        // Same re-apply of the current position, here on the start picker.
        optionsPickerView.setOpt1SelectedPosition(((OptionsPickerView) ayahRangeSelectorFragment2.findCachedView(R.id.fromPickerView)).getOpt1SelectedPosition());
        ayahRangeSelectorFragment2.refreshToSurahs();
        // 1 pairs with the to side, again set before the label and visibility updates.
        ayahRangeSelectorFragment2.selectedTab = 1;
        ayahRangeSelectorFragment2.updateButtonLabels();
        ayahRangeSelectorFragment2.updatePickerVisibility();
    }

    public PickerClickListener2(AyahRangeSelectorFragment2 ayahRangeSelectorFragment2, int kind) {
        this.kind = kind;
        this.owner = ayahRangeSelectorFragment2;
    }
}
