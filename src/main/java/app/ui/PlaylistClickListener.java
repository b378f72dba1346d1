/*
 * Handles a translation fragment's navigation and audio buttons, chosen by type. Types 0 and 1
 * step to the previous or next ayah and, when one exists, refresh navigation and text and stop
 * audio; at either end nothing happens. Any other type plays the current ayah. It picks a
 * recitation and skips playback if that recitation is already loaded, then starts the player in
 * basic mode with the fragment as its listener.
 */
package app.ui;

import android.view.View;

import app.log.Logger;
import app.quran.Ayah;
import app.recitation.Recitation;
import app.recitation.Track;
import app.util.AyahLocator;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import net.cyteria.quran.other.AudioPlayer;
import net.cyteria.quran.store.RecitationStore;
import net.cyteria.quran.store.SettingsManager;

public final class PlaylistClickListener implements View.OnClickListener {
    // Selects which of the merged actions this instance runs.
    public final int type;
    /**
     * Fragment whose ayah, translation and audio player the handler reads and drives.
     */
    public final TranslationFragment fragment;

    @Override
    public final void onClick(View v) {
        switch (type) {
            case 0: {
                TranslationFragment translationFragment = this.fragment;
                TranslationFragment.Companion companion = TranslationFragment.Companion;
                Intrinsics.checkNotNullParameter(translationFragment, "this$0");
                Ayah previous = translationFragment.getAyah().getPrevious();
                if (previous != null) {
                    translationFragment.setAyah(previous);
                    translationFragment.updateNavigation();
                    translationFragment.updateText(true);
                    // Audio stops after the move, so the old ayah's recitation does not keep
                    // playing over the new text.
                    translationFragment.stopAudio();
                }

                return;
            }
            case 1: {
                TranslationFragment translationFragment = this.fragment;
                TranslationFragment.Companion companion = TranslationFragment.Companion;
                Intrinsics.checkNotNullParameter(translationFragment, "this$0");
                Ayah next = translationFragment.getAyah().getNext();
                if (next != null) {
                    translationFragment.setAyah(next);
                    translationFragment.updateNavigation();
                    translationFragment.updateText(true);
                    translationFragment.stopAudio();
                }

                return;
            }
            default: {
                TranslationFragment translationFragment = this.fragment;
                TranslationFragment.Companion companion = TranslationFragment.Companion;
                Intrinsics.checkNotNullParameter(translationFragment, "this$0");
                // The player's saved recitation setting is the starting choice, kept when no audio
                // translation matches.
                Recitation audioRecitation = SettingsManager.Player.recitation.getValue();
                // Prefer the audio recitation that belongs to the shown translation.
                Recitation matching = null;
                // The first audio translation whose id matches the shown translation wins, and the
                // loop ends there.
                for (Recitation recitation : RecitationStore.INSTANCE.getAudioTranslations()) {
                    Integer translationId = recitation.translationId;
                    int shownId = translationFragment.translation.id;
                    // A recitation with no translation id never matches.
                    if (translationId != null && translationId.intValue() == shownId) {
                        matching = recitation;
                        break;
                    }
                }
                if (matching != null) {
                    audioRecitation = matching;
                }

                // Nothing to do when this recitation is already playing.
                if (translationFragment.audioPlayer.getState() != AudioPlayer.PlaybackState.Stopped) {
                    // Only the first loaded track is compared. With no tracks, the chosen
                    // recitation is compared against null.
                    Track current = AyahLocator.firstOrNull(translationFragment.audioPlayer.getAudioAssets());
                    if (Intrinsics.areEqual(audioRecitation, current == null ? null : current.recitation)) {
                        return;
                    }
                }

                // The playlist holds a single track for the chosen recitation.
                List assets = Logger.listOf(new Track(audioRecitation, 1, 0.0, 0.0, 12));
                translationFragment.audioPlayer.setPlaybackMode(AudioPlayer.PlaybackMode.Basic.INSTANCE);
                AudioPlayer player = translationFragment.audioPlayer;
                // The listener is set before play, so the fragment receives events from the start
                // of playback.
                player.listener = translationFragment;
                try {
                    player.play(assets, translationFragment.getAyah());
                } catch (Exception e) {
                    // A failure to start playback is logged rather than thrown, so the click
                    // handler returns normally.
                    Logger.get().log(6, null, String.valueOf(e));
                }
                return;
            }
        }
    }

    public PlaylistClickListener(TranslationFragment translationFragment, int index) {
        this.type = index;
        this.fragment = translationFragment;
    }
}
