package audio

import android.media.AudioManager
import net.cyteria.quran.other.AudioPlaybackService

/**
 * Pauses the service's player when another app takes the audio focus.
 */
class AudioFocusChangeHandler(private val service: AudioPlaybackService) : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> service.player?.pause()
        }
    }
}
