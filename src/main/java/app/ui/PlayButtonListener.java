package app.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.media.extractor.ExtractorsSetup;
import app.media.upstream.MediaDataSourceFactory;
import app.media.util.MediaUtils;

import com.google.android.exoplayer2.a0_2;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;

import kotlin.jvm.internal.Intrinsics;

import net.cyteria.quran.App;
import net.cyteria.quran.thirdparty.buttonprogress.DownloadButtonProgress;
import net.cyteria.quran_persian.R;

/**
 * Click handler for WhatsNewFragment. Type 0 closes the host activity with a result, and any other
 * type restarts sample audio unless isPlaying is set.
 */
public final class PlayButtonListener implements View.OnClickListener {
    // Selects which of the merged actions this instance runs.
    public final int type;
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
                    // -1 equals Activity.RESULT_OK. The result is set before finish so the caller
                    // receives it.
                    activity.setResult(-1, null);
                }

                // The activity is fetched again. A detached fragment returns null, and both steps
                // are then skipped.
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
                // While isPlaying is set, the existing player only gets I() and nothing is
                // rebuilt.
                if(whatsNewFragment.isPlaying) {
                    a0_2 player = whatsNewFragment.player;
                    if(player != null) {
                        player.I();
                    }
                } else {
                    // A previous player gets I() and then C(), and the field is cleared. The
                    // fragment therefore holds at most one player.
                    a0_2 player = whatsNewFragment.player;
                    if(player != null) {
                        player.I();
                        a0_2 oldPlayer = whatsNewFragment.player;
                        if(oldPlayer != null) {
                            oldPlayer.C();
                        }

                        whatsNewFragment.player = null;
                    }

                    App.AppCompanion companion = App.Companion;
                    Context context = companion.getContext();
                    com.google.android.exoplayer2.j_2.b_2 builder = new com.google.android.exoplayer2.j_2.b_2(context);
                    // The main looper is handed to the builder before the player is constructed
                    // from it.
                    Looper mainLooper = Looper.getMainLooper();
                    com.google.android.exoplayer2.util.a_2.d(!builder.r);
                    builder.h = mainLooper;
                    com.google.android.exoplayer2.util.a_2.d(!builder.r);
                    builder.r = true;
                    whatsNewFragment.player = new a0_2(builder);
                    // An IOException while building the source is swallowed. The progress view
                    // below still starts in that case.
                    try {
                        MediaDataSourceFactory combinedDataSourceFactory = new MediaDataSourceFactory(companion.getContext(),
                                MediaUtils.getUserAgent(companion.getContext(), "persian"));
                        // Zero-pads to six digits, so 23 becomes 000023.mp3. Locale.ROOT keeps
                        // ASCII digits in every locale.
                        String format = String.format(Locale.ROOT, "%06d.mp3", Arrays.copyOf(new Object[]{23}, 1));
                        Intrinsics.checkNotNullExpressionValue(format, "format(locale, this, *args)");
                        Uri uri = Uri.parse("https://dl1.audio-host.example/quran/sample/" + format);
                        Intrinsics.checkNotNullExpressionValue(uri, "parse(\"https://dl1.audio…        Locale.ROOT, 23))");
                        ExtractorsSetup extractorsSetup = new ExtractorsSetup();
                        extractorsSetup.setFlags(4);
                        com.google.android.exoplayer2.source.n_2 combinedMediaSource =
                                new com.google.android.exoplayer2.source.n_2.b_2(combinedDataSourceFactory, extractorsSetup).h(uri);
                        // The player field is re-read before each call, and a null player skips
                        // that call.
                        a0_2 newPlayer = whatsNewFragment.player;
                        if(newPlayer != null) {
                            newPlayer.E(combinedMediaSource);
                        }

                        newPlayer = whatsNewFragment.player;
                        if(newPlayer != null) {
                            newPlayer.B();
                        }

                        newPlayer = whatsNewFragment.player;
                        if(newPlayer != null) {
                            newPlayer.F(true);
                        }

                        // A timer from an earlier run is cancelled here. The field is left as is.
                        Timer progressTimer = whatsNewFragment.progressTimer;
                        if (progressTimer != null) {
                            progressTimer.cancel();
                        }

                        a0_2 listenerTarget = whatsNewFragment.player;
                        if (listenerTarget != null) {
                            listenerTarget.x(new PlayerEventListener(whatsNewFragment));
                        }
                    } catch (IOException ignore) {
                    }

                    ((DownloadButtonProgress)whatsNewFragment._$_findCachedViewById(R.id.playProgressView)).startProgress();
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
