/*
 * Runnable that gathers many small MainActivity actions, one per caseIndex, each reading or
 * writing the activity's fields and cached views when run executes. The cases cover player
 * control, panel and overlay visibility with the control hide and show timers, and download
 * prompts and progress views. They also cover the walkthrough and what's-new screens, the store
 * listing, orientation and a one-shot pager callback. Several cases behave the same: 3 and 18, 5
 * and 12, 7 and 8, 15 and 22. Any value outside 0 to 22 takes the default branch, which hides the
 * download progress views.
 */
package app.quran.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.audio.LocaleFormatter;
import app.quran.Ayah;
import app.recitation.Track;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

import net.cyteria.quran.App;
import net.cyteria.quran.other.AudioPlayer;
import net.cyteria.quran.other.PlayerControllerView;
import net.cyteria.quran.store.AyahStore;
import net.cyteria.quran.store.SettingsManager;
import net.cyteria.quran.view.activity.AppBarActivity;
import net.cyteria.quran.view.activity.MainActivity;
import net.cyteria.quran_persian.R;

public final class MainActivityTask implements Runnable {
    /**
     * Picks the branch in run; any value not matched by cases 0 to 22 hides the download progress
     * views.
     */
    public final int caseIndex;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int i) {
        this.caseIndex = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.hideBottomPanel(false);
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                List<Ayah> ayahs = activity.audioPlayer.currentAyahs();
                // When currentAyahs returns null the case does nothing; otherwise
                // onRepetitionStarted is called with the literal repetition number 1.
                if (ayahs != null) {
                    AudioPlayer player = activity.audioPlayer;
                    // This path requires currentAsset to return a track whenever currentAyahs is
                    // non-null, since getRecitation is called on it directly.
                    Track track = player.currentAsset();
                    activity.onRepetitionStarted(player, 1, ayahs, track.getRecitation());
                    return;
                }
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.audioPlayer.togglePlayPause();
                return;
            }
            case 3: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.setPlayButtonVisible(true);
                return;
            }
            case 4: {
                Activity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                LocaleFormatter localeFormatter = LocaleFormatter.INSTANCE;
                // Open the store app; fall back to the web listing if it is missing
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.example.quran_persian"));
                intent.addFlags(1208483840);
                // If no app handles the market URI, the catch opens a browser intent for the web
                // store page, whose id comes from the app context's runtime package name.
                try {
                    activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + App.Companion.getAppContext().getPackageName())));
                    return;
                }
            }
            case 5: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.openPolicy();
                return;
            }
            case 6: {
                Activity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                SettingsManager.General general = SettingsManager.General.INSTANCE;
                Objects.requireNonNull(general);
                // The flag is cached after its first read
                Boolean cached = SettingsManager.General.whatsNewShownCache;
                boolean isWhatsNewShown;
                // On a miss the cache is filled from isWhatsNewShown and the same getter is read
                // again for the local value; on a hit the setting is not read.
                if (cached == null) {
                    SettingsManager.General.whatsNewShownCache = general.isWhatsNewShown();
                    isWhatsNewShown = general.isWhatsNewShown();
                } else {
                    isWhatsNewShown = cached;
                }
                // When the flag is false, the what's-new view opens and setWhatsNewShown(true) is
                // written right after starting it.
                if (isWhatsNewShown) {
                    return;
                }
                Intent intent = new Intent(activity, AppBarActivity.class);
                intent.putExtra("viewType", (Parcelable) AppBarActivity.ViewType.WhatsNew);
                activity.startActivity(intent);
                general.setWhatsNewShown(true);
                return;
            }
            case 7: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                // Cases 7 and 8 do the same thing: they clear hasShownHint.
                activity.hasShownHint = false;
                return;
            }
            case 8: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.hasShownHint = false;
                return;
            }
            case 9: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                // Only while the walkthrough has not been shown does this mark it pending and show
                // the prompt; DownloadDialogListener's non-zero branch then opens the walkthrough.
                if (!SettingsManager.General.INSTANCE.isWalkthroughShown()) {
                    activity.walkthroughPending = true;
                    activity.showInitialDownloadPrompt();
                }
                return;
            }
            case 10: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                SettingsManager.Quran.INSTANCE.getCurrentAyah().getPage();
                SettingsManager.Player.INSTANCE.getCurrentRecitation();
                activity.loadAudioSegments();
                return;
            }
            case 11: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                ((PlayerControllerView) activity.findCachedView(R.id.playerControllerView)).setEnabled(false);
                PlayerControllerView playerControllerView = (PlayerControllerView) activity.findCachedView(R.id.playerControllerView);
                activity.forEachView(playerControllerView, ClickableDisabler.INSTANCE);
                return;
            }
            case 12: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.openPolicy();
                return;
            }
            case 13: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                // Switch between portrait and landscape
                activity.setRequestedOrientation(activity.getResources().getConfiguration().orientation == 2 ? 1 : 0);
                return;
            }
            case 14: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                // Sets the repeating flag only; no player method is called here.
                activity.isRepeating = true;
                return;
            }
            case 15: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.showInitialDownloadPrompt();
                return;
            }
            case 16: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                ((ImageButton) activity.findCachedView(R.id.audioOptionsButton)).setEnabled(true);
                return;
            }
            case 17: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                ((LinearLayout) activity.findCachedView(R.id.pageInfoView)).setVisibility(8);
                ((LinearLayout) activity.findCachedView(R.id.pageInfoView)).setAlpha(1.0f);
                // The controller's alpha is restored once and the flag cleared, so a later run of
                // this case leaves the controller's alpha alone.
                if (activity.controllerWasVisible) {
                    ((PlayerControllerView) activity.findCachedView(R.id.playerControllerView)).setAlpha(1.0f);
                    activity.controllerWasVisible = false;
                }
                // Both control timers are rescheduled after the overlay is hidden; case 19 does
                // the same after hiding the slider thumb info.
                activity.scheduleHideControls();
                activity.scheduleShowControls();
                return;
            }
            case 18: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.setPlayButtonVisible(true);
                return;
            }
            case 19: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                ((LinearLayout) activity.findCachedView(R.id.playerSliderThumbInfoView)).setVisibility(8);
                activity.scheduleHideControls();
                activity.scheduleShowControls();
                return;
            }
            case 20: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.cancelHideTimer();
                return;
            }
            case 21: {
                MainActivity activity = this.activity;
                MushafPagerAdapter mushafPagerAdapter = activity.pagerAdapter;
                // The pager callback gets TRUE if one is set and is then cleared, so it fires at
                // most once per assignment and a later run with none set does nothing.
                Function1 function1 = mushafPagerAdapter.getOnBoolChanged();
                if (function1 != null) {
                    function1.invoke(Boolean.TRUE);
                }
                activity.pagerAdapter.setOnBoolChanged(null);
                return;
            }
            case 22: {
                MainActivity activity = this.activity;
                int requestCode = MainActivity.INDEX_REQUEST_CODE;
                activity.showInitialDownloadPrompt();
                return;
            }
            default: {
                MainActivity activity = this.activity;
                ((CircularProgressBar) activity.findCachedView(R.id.downloadAllProgress)).setVisibility(8);
                ((ConstraintLayout) activity.findCachedView(R.id.progressContainer)).setVisibility(8);
                return;
            }
        }
    }
}
