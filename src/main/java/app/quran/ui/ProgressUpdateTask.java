/*
 * Runnable that shows a progress fraction in MainActivity's progress HUD, if one exists, as both a
 * percent label and a progress value.
 */
package app.quran.ui;

import com.kaopiz.kprogresshud.KProgressHUD;

import net.cyteria.quran.view.activity.MainActivity;

public final class ProgressUpdateTask implements Runnable {
    public final MainActivity activity;
    public final float progress;

    public ProgressUpdateTask(MainActivity mainActivity, float f) {
        this.activity = mainActivity;
        this.progress = f;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        float progress = this.progress;
        int requestCode = MainActivity.INDEX_REQUEST_CODE;
        KProgressHUD progressHud = activity.progressHud;
        if (progressHud != null) {
            // progress is a fraction: 0.457 gives label "45 %" and progress 45. Only the label is
            // capped at 100, so 1.2 gives "100 %" and progress 120.
            progressHud.setLabel(Math.min((int) (100 * progress), 100) + " %");
        }
        // The HUD field is read again here, so each update is skipped on its own if the field is
        // null at that moment.
        KProgressHUD progressHud2 = activity.progressHud;
        if (progressHud2 != null) {
            progressHud2.setProgress((int) (progress * 100));
        }
    }
}
