/*
 * Dialog cancel handler for MainActivity whose behaviour is fixed by caseIndex. Case 0 stops the
 * audio player and dismisses the progress HUD, and case 1 cancels downloads. Any other value first
 * cancels queued audio-segment downloads for the pending recitation, then cancels downloads the
 * same way as case 1.
 */
package app.quran.ui;

import android.content.DialogInterface;

import com.kaopiz.kprogresshud.KProgressHUD;

import net.cyteria.quran.store.ContentManager;
import net.cyteria.quran.view.activity.MainActivity;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int caseIndex;
    public final MainActivity activity;

    public CancelListener(MainActivity mainActivity, int i) {
        this.caseIndex = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.caseIndex) {
            case 0: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.audioPlayer.stop();
                KProgressHUD progressHud = activity.progressHud;
                // progressHud can be null, in which case only the player is stopped; stop runs
                // before the null check either way.
                if (progressHud != null) {
                    progressHud.dismiss();
                    return;
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.cancelDownloads();
                return;
            }
            default: {
                MainActivity activity = this.activity;
                Integer num = activity.pendingRecitationId;
                // A null pendingRecitationId skips the per-recitation queue cancel, but
                // cancelDownloads still runs, so this case does at least what case 1 does.
                if (num != null) {
                    ContentManager.INSTANCE.cancelQueue(num, ContentManager.DownloadKind.AudioSegment);
                }
                activity.cancelDownloads();
                return;
            }
        }
    }
}
