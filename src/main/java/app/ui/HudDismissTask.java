/*
 * Dismisses a KProgressHUD when run, so the dismissal can be posted for later. Both type values
 * lead to the same dismiss call.
 */
package app.ui;

import com.kaopiz.kprogresshud.KProgressHUD;

public final class HudDismissTask implements Runnable {
    // Selects which of the merged actions this instance runs.
    public final int type;
    public final KProgressHUD hud;

    @Override
    public final void run() {
        switch (type) {
            case 0:
                hud.dismiss();
                return;
            default:
                hud.dismiss();
                return;
        }
    }

    public HudDismissTask(KProgressHUD hud, int action) {
        this.type = action;
        this.hud = hud;
    }
}
