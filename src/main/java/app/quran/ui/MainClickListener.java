/*
 * Routes clicks from the main reading screen to MainActivity actions, picking the action by the
 * integer given to the constructor. Each instance holds one activity and one selector, and onClick
 * switches on that selector; any value other than 0 to 12 falls to the last branch, which opens
 * the audio options. Many branches first play a click sound on the tapped view, then either call a
 * method on the activity or start another activity with an Intent. The listener keeps no state
 * beyond its two final fields, so one activity can hand out many instances with different
 * selectors.
 */
package app.quran.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;

import androidx.activity.ComponentActivity;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import audio.AudioTypeUtils;
import app.quran.Page;
import net.cyteria.quran.store.PageStore;
import net.cyteria.quran.store.SettingsManager;
import net.cyteria.quran.view.activity.AppBarActivity;
import net.cyteria.quran.view.activity.DuaActivity;
import net.cyteria.quran.view.activity.MainActivity;
import net.cyteria.quran.view.activity.SearchActivity;
import net.cyteria.quran.view.activity.SettingsActivity;
import net.cyteria.quran_persian.R;
import app.ui.PageFragment;
import kotlin.jvm.internal.Intrinsics;

public final class MainClickListener implements View.OnClickListener {
    /**
     * Chooses which branch of onClick runs; it is fixed for the life of the listener.
     */
    public final /* synthetic */ int $r8$classId;
    /**
     * The activity that every branch acts on.
     */
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainClickListener(MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.$r8$classId;
        // Boxed 2 passed as the first argument of openIndexActivity by selectors 9 and 10;
        // selector 6 passes null there instead.
        Integer integer = 2;
        MainActivity this$0 = this.f$0;
        switch (i) {
            case 0:
                MainActivity.Companion companion = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                this$0.onClose();
                return;
            case 1:
                MainActivity.Companion companion2 = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                ComponentActivity activity = this$0;
                // Settings is opened for a result under request code 7, so its reply reaches this
                // activity's result handling with that code; the same two flags are added for the
                // search and dua screens.
                Intent intent = new Intent(activity, (Class<?>) SettingsActivity.class);
                intent.addFlags(67108864);
                intent.addFlags(536870912);
                activity.startActivityForResult(intent, 7);
                return;
            case 2:
                MainActivity.Companion companion3 = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Intrinsics.checkNotNullExpressionValue(view, "it");
                AudioTypeUtils.playClickSound(view);
                this$0.togglePlayback();
                return;
            case 3:
                MainActivity.Companion companion4 = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Intrinsics.checkNotNullExpressionValue(view, "it");
                AudioTypeUtils.playClickSound(view);
                // The recitation list opens only while the download-all progress bar's visibility
                // is not 8; otherwise the click does nothing beyond the sound.
                if (((CircularProgressBar) this$0.findCachedView(R.id.downloadAllProgress)).getVisibility() != 8) {
                    Intent intent2 = new Intent(this$0, (Class<?>) AppBarActivity.class);
                    intent2.putExtra("viewType", (Parcelable) AppBarActivity.ViewType.RecitationList);
                    intent2.putExtra("DISABLE_POP", true);
                    this$0.startActivity(intent2);
                    return;
                }
                return;
            case 4:
                MainActivity.Companion companion5 = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Intrinsics.checkNotNullExpressionValue(view, "it");
                AudioTypeUtils.playClickSound(view);
                ((ImageButton) this$0.findCachedView(R.id.audioOptionsButton)).setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new MainActivityTask(this$0, 16), 400L);
                // Playback is stopped before the stop controls, page fragments and play/pause
                // buttons are refreshed, so each refresh runs after the player has stopped.
                this$0.audioPlayer.stop();
                this$0.updateStopControls();
                this$0.updateFragmentsPlayback();
                this$0.updatePlayPauseButtons();
                return;
            case 5:
                MainActivity.Companion companion6 = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                ComponentActivity activity2 = this$0;
                Intent intent3 = new Intent(activity2, (Class<?>) SearchActivity.class);
                intent3.addFlags(67108864);
                intent3.addFlags(536870912);
                // Search is opened for a result under request code 2.
                activity2.startActivityForResult(intent3, 2);
                return;
            case 6:
                MainActivity.Companion companion7 = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                this$0.openIndexActivity(null, null);
                return;
            case 7:
                MainActivity.Companion companion8 = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Intrinsics.checkNotNullExpressionValue(view, "it");
                AudioTypeUtils.playClickSound(view);
                // The current fragment may be null; then the zoom reset is skipped, but the bottom
                // panel is still hidden.
                PageFragment currentPageFragment = this$0.getCurrentPageFragment();
                if (currentPageFragment != null) {
                    currentPageFragment.resetZoom();
                }
                this$0.hideBottomPanel(true);
                return;
            case 8:
                MainActivity.Companion companion9 = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                this$0.onStart2();
                return;
            case 9:
                MainActivity.Companion companion10 = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                this$0.openIndexActivity(integer, null);
                return;
            case 10:
                MainActivity.Companion companion11 = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                this$0.openIndexActivity(integer, null);
                return;
            case 11:
                MainActivity.Companion companion12 = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Intrinsics.checkNotNullExpressionValue(view, "it");
                AudioTypeUtils.playClickSound(view);
                Activity activity3 = this$0;
                Intent intent4 = new Intent(activity3, (Class<?>) DuaActivity.class);
                intent4.addFlags(67108864);
                intent4.addFlags(536870912);
                activity3.startActivity(intent4);
                return;
            case 12:
                MainActivity.Companion companion13 = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Intrinsics.checkNotNullExpressionValue(view, "it");
                AudioTypeUtils.playClickSound(view);
                // Picks the page to go back to. A cached previous page is used when set; otherwise
                // the stored previous page number is matched against the page list by number, the
                // match or null is cached, and if nothing matched the current ayah's page is
                // tried, then the first page of the list. Example: stored number 45 with page 45
                // in the list returns that Page and caches it, so the next click skips the search.
                SettingsManager.Quran quran = SettingsManager.Quran.INSTANCE;
                Objects.requireNonNull(quran);
                Page page = SettingsManager.Quran.previousPageCache;
                if (page == null) {
                    int previousPage = quran.getPreviousPageUserData();
                    List<Page> list = PageStore.INSTANCE.getPages();
                    if (list != null) {
                        Iterator<Page> it = list.iterator();
                        while (it.hasNext()) {
                            Page next = it.next();
                            if (next.getNumber() == previousPage) {
                                page = next;
                                break;
                            }
                        }
                    }
                    // The cache is written even when the search found nothing, storing null, so
                    // the search repeats on the next click.
                    SettingsManager.Quran.previousPageCache = page;
                    if (page == null) {
                        page = quran.getCurrentAyah().getPage();
                        if (page == null) {
                            List<Page> list2 = PageStore.INSTANCE.getPages();
                            // This last fallback needs a page list: a null list throws here, and
                            // an empty one makes get(0) throw.
                            Intrinsics.checkNotNull(list2);
                            page = list2.get(0);
                        }
                    }
                }
                // Navigation gets false twice and a MainActivityAction bound to the activity; the
                // panel is hidden after the navigation call returns.
                this$0.navigateToPage(page, false, false, new MainActivityAction(this$0));
                this$0.hideBottomPanel(true);
                return;
            default:
                MainActivity.Companion companion14 = MainActivity.Companion;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Intrinsics.checkNotNullExpressionValue(view, "it");
                AudioTypeUtils.playClickSound(view);
                // Any selector other than 0 to 12 ends here and opens the audio options with a
                // null argument.
                this$0.openAudioOptions(null);
                return;
        }
    }
}
