/*
 * Handles the what's-new screen's buttons, with two actions selected by type. Type 0 reports a
 * result to the host activity and closes it. Any other type toggles a sample recitation: while
 * playing it stops the player. Otherwise it releases any old player and builds a new ExoPlayer on
 * the main looper. It then prepares a progressive MP3 source, starts playback and starts the
 * progress indicator. The fragment's player and progressTimer fields are shared with
 * PlayerEventListener, which is registered here on the new player.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;

import kotlin.jvm.internal.Intrinsics;

import net.cyteria.quran.App;
import net.cyteria.quran.store.ContentManager;
import net.cyteria.quran.thirdparty.buttonprogress.DownloadButtonProgress;
import net.cyteria.quran_persian.R;

public final class PlayButtonListener implements View.OnClickListener {
    // Selects which of the merged actions this instance runs.
    public final int type;
    /**
     * Fragment holding the player, isPlaying flag and progress timer that this handler reads and
     * replaces.
     */
    public final WhatsNewFragment fragment;

    @Override
    public final void onClick(View v) {
        switch (type) {
            case 0: {
                Fragment hostFragment = this.fragment;
                int defaultPosition = WhatsNewFragment.DEFAULT_POSITION;
                Intrinsics.checkNotNullParameter(hostFragment, "this$0");
                Activity activity = hostFragment.getActivity();
                if (activity != null) {
                    // -1 is Activity.RESULT_OK, so the host receives a successful result before
                    // the activity finishes.
                    activity.setResult(-1, null);
                }

                // The activity is read again, and each call is skipped if the fragment has been
                // detached.
                Activity activity1 = hostFragment.getActivity();
                if (activity1 != null) {
                    activity1.finish();
                }

                return;
            }
            default: {
                WhatsNewFragment whatsNewFragment = this.fragment;
                int defaultPosition = WhatsNewFragment.DEFAULT_POSITION;
                Intrinsics.checkNotNullParameter(whatsNewFragment, "this$0");
                // While playing, the player is only stopped, not released. The next tap releases
                // it before building a new one.
                if(whatsNewFragment.isPlaying) {
                    ExoPlayer player = whatsNewFragment.player;
                    if(player != null) {
                        player.stop();
                    }
                } else {
                    // An existing player is stopped and released and the field is cleared, so only
                    // one player holds resources at a time.
                    ExoPlayer player = whatsNewFragment.player;
                    if(player != null) {
                        player.stop();
                        ExoPlayer oldPlayer = whatsNewFragment.player;
                        if(oldPlayer != null) {
                            oldPlayer.release();
                        }

                        whatsNewFragment.player = null;
                    }

                    App.Companion companion = App.Companion;
                    Context context = companion.getAppContext();
                    ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
                    Looper mainLooper = Looper.getMainLooper();
                    // On the main looper, calls to the player and its listener callbacks run on
                    // the UI thread.
                    builder.setLooper(mainLooper);
                    whatsNewFragment.player = builder.build();
                    // A failure while building the source is swallowed. The progress view
                    // below still starts in that case.
                    try {
                        DefaultDataSourceFactory combinedDataSourceFactory = new DefaultDataSourceFactory(companion.getAppContext(),
                                Util.getUserAgent(companion.getAppContext(), "persian"));
                        // Pads the number to six digits with leading zeros, so 23 gives
                        // 000023.mp3. Locale.ROOT keeps the digits ASCII in any locale.
                        String format = String.format(Locale.ROOT, "%06d.mp3", Arrays.copyOf(new Object[]{23}, 1));
                        Intrinsics.checkNotNullExpressionValue(format, "format(locale, this, *args)");
                        // The sample comes from the local mirror when the settings name one.
                        String host = ContentManager.INSTANCE.getLocalMirrorEnabled() ? ContentManager.INSTANCE.getLocalMirror() : "https://dl1.audio-host.example/quran/";
                        // The host must end with a slash, because the sample path is appended
                        // directly.
                        Uri uri = Uri.parse(host + "sample/" + format);
                        Intrinsics.checkNotNullExpressionValue(uri, "parse(\"https://dl1.audio…        Locale.ROOT, 23))");
                        DefaultExtractorsFactory extractorsSetup = new DefaultExtractorsFactory();
                        extractorsSetup.setMp3ExtractorFlags(4);
                        ProgressiveMediaSource combinedMediaSource =
                                new ProgressiveMediaSource.Factory(combinedDataSourceFactory, extractorsSetup).createMediaSource(MediaItem.fromUri(uri));
                        // The player field is read again before each call, and each call is
                        // skipped while it is null.
                        ExoPlayer newPlayer = whatsNewFragment.player;
                        if(newPlayer != null) {
                            newPlayer.setMediaSource(combinedMediaSource);
                        }

                        newPlayer = whatsNewFragment.player;
                        if(newPlayer != null) {
                            newPlayer.prepare();
                        }

                        newPlayer = whatsNewFragment.player;
                        if(newPlayer != null) {
                            newPlayer.setPlayWhenReady(true);
                        }

                        // Any earlier progress timer is cancelled before the new listener is
                        // added.
                        Timer progressTimer = whatsNewFragment.progressTimer;
                        if (progressTimer != null) {
                            progressTimer.cancel();
                        }

                        ExoPlayer listenerTarget = whatsNewFragment.player;
                        if (listenerTarget != null) {
                            // The listener gets the fragment so it can update the fragment's
                            // playback state as events arrive.
                            listenerTarget.addListener(new PlayerEventListener(whatsNewFragment));
                        }
                    } catch (RuntimeException ignore) {
                    }

                    ((DownloadButtonProgress)whatsNewFragment.requireView().findViewById(R.id.playProgressView)).startProgress();
                }

                return;
            }
        }
    }

    public PlayButtonListener(WhatsNewFragment whatsNewFragment, int action) {
        this.type = action;
        this.fragment = whatsNewFragment;
    }
}
