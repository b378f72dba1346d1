/*
 * Slider change listener for MainActivity that acts only on changes made by the user, as flagged
 * by z. Case 0 refreshes the page info and any other value shows the player slider info. Changes
 * with z false, such as values set from code, trigger neither update. The new float value is not
 * passed on, so the activity works from its own state.
 */
package app.quran.ui;

import com.google.android.material.slider.Slider;


import net.cyteria.quran.view.activity.MainActivity;

public final class SliderChangeListener2 implements Slider.OnChangeListener {
    public final int caseIndex;
    public final MainActivity activity;

    public SliderChangeListener2(MainActivity mainActivity, int i) {
        this.caseIndex = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onValueChange(Slider obj, float f, boolean z) {
        switch (this.caseIndex) {
            case 0: {
                MainActivity activity = this.activity;
                Slider slider = (Slider) obj;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                // z is the fromUser flag; without this check, moving the slider from code would
                // also refresh the page info.
                if (z) {
                    activity.updatePageInfo();
                    return;
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                Slider slider = (Slider) obj;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                // Same fromUser guard as case 0, so only user drags show the player slider info.
                if (z) {
                    activity.showPlayerSliderInfo();
                    return;
                }
                return;
            }
        }
    }
}
