package audio

import android.view.View
import net.cyteria.quran.other.PlayerControllerView
import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran.view.fragment.AudioOptionsFragment

/**
 * The player bar's buttons. code picks the button (see PlayerControllerView's init): the transport
 * buttons act on the bar's player, the option buttons open the audio options with their row
 * toggled.
 */
class ControlClickListener(private val view: PlayerControllerView, private val code: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val player = view.audioPlayer
        when (code) {
            0 -> openAudioOptions(AudioOptionsFragment.OptionKey.Recitation)
            1 -> openAudioOptions(AudioOptionsFragment.OptionKey.RangeRepeat)
            2 -> openAudioOptions(AudioOptionsFragment.OptionKey.PlaybackRate)
            3 -> player?.togglePlayPause()
            4, 6 -> player?.backwardAyah()
            5, 7 -> player?.forwardAyah()
            // The same 15 s back and 10 s forward as the notification's skip actions.
            8 -> player?.rewind(15.0)
            9 -> player?.fastForward(10.0)
            10 -> openAudioOptions(AudioOptionsFragment.OptionKey.AyahRepeat)
        }
    }

    private fun openAudioOptions(key: AudioOptionsFragment.OptionKey) {
        (view.context as? MainActivity)?.openAudioOptions(key)
    }
}
