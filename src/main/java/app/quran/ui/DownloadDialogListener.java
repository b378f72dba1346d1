/*
 * Button handler for MainActivity's initial-download question, with both branches logging the
 * answer as an analytics event. Case 0 opens AppBarActivity in its InitialDownload view for a
 * result and logs OK. Any other value logs Cancel and opens the walkthrough, but only if the
 * activity marked it pending. MainActivityTask case 9 sets that flag just before it shows the
 * initial download prompt.
 */
package app.quran.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;

import androidx.activity.ComponentActivity;

import app.model.AnalyticsEvent;
import app.audio.ResourceUtils;

import net.cyteria.quran.store.SettingsManager;
import net.cyteria.quran.view.activity.AppBarActivity;
import net.cyteria.quran.view.activity.MainActivity;

public final class DownloadDialogListener implements DialogInterface.OnClickListener {
    public final int caseIndex;
    public final MainActivity activity;

    public DownloadDialogListener(MainActivity mainActivity, int i) {
        this.caseIndex = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.caseIndex) {
            case 0: {
                ComponentActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                Intent intent = new Intent(activity, AppBarActivity.class);
                intent.putExtra("viewType", (Parcelable) AppBarActivity.ViewType.InitialDownload);
                // Request code 6 identifies this launch among the results MainActivity receives
                // from the download screen.
                activity.startActivityForResult(intent, 6);
                ResourceUtils.getStringCache().logEvent(new AnalyticsEvent.InitialDownloadAsk("OK"));
                return;
            }
            default: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                // Writing walkthroughShown keeps MainActivityTask case 9 from setting the pending
                // flag again, since it only does so while that setting is false; clearing the
                // field stops a second open from this listener.
                if (activity.walkthroughPending) {
                    activity.openWalkthrough();
                    SettingsManager.General.INSTANCE.setWalkthroughShown(true);
                    activity.walkthroughPending = false;
                }
                ResourceUtils.getStringCache().logEvent(new AnalyticsEvent.InitialDownloadAsk("Cancel"));
                return;
            }
        }
    }
}
