/*
 * Runnable that performs one of four actions on a single ayah for MainActivity, chosen by
 * caseIndex when it is built. Case 0 navigates to the ayah's page, and any other value starts
 * playback of that ayah. Cases 1, 2 and other values play it in original, translation or hybrid
 * display mode. Playback reads the activity's defaultPlayerState when run executes, not when the
 * task is created.
 */
package app.quran.ui;

import app.quran.Ayah;
import app.quran.Page;

import net.cyteria.quran.view.activity.MainActivity;

public final class AyahActionTask implements Runnable {
    /**
     * Selects the branch in run; 0 navigates, 1 and 2 pick original and translation playback, and
     * every other value, negative ones included, falls through to hybrid playback.
     */
    public final int caseIndex;
    public final MainActivity activity;
    public final Ayah ayah;

    public AyahActionTask(MainActivity mainActivity, Ayah ayah, int i) {
        this.caseIndex = i;
        this.activity = mainActivity;
        this.ayah = ayah;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0: {
                MainActivity activity = this.activity;
                Ayah ayah = this.ayah;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                Page sura = ayah.getPage();
                // The AyahSelectionCallback is built from the same activity and ayah, so whatever
                // it does after navigation refers to this ayah on the page being opened.
                activity.navigateToPage(sura, false, true, new AyahSelectionCallback(activity, ayah));
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                Ayah ayah = this.ayah;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.playAyah(ayah, activity.defaultPlayerState, MainActivity.DisplayMode.Original);
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                Ayah ayah = this.ayah;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.playAyah(ayah, activity.defaultPlayerState, MainActivity.DisplayMode.Translation);
                return;
            }
            default: {
                MainActivity activity = this.activity;
                Ayah ayah = this.ayah;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.playAyah(ayah, activity.defaultPlayerState, MainActivity.DisplayMode.Hybrid);
                return;
            }
        }
    }
}
