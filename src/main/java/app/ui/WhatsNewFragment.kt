/*
 * Hosts a play button and a DownloadButtonProgress for a media player held in public fields with a
 * timer and a playing flag. updateProgress maps the player's position onto the progress view and
 * syncs the flag; pausing stops playback and refreshes once, and destroying the view releases the
 * player. Both clicks go to PlayButtonListener with this fragment, told apart by 0 and 1.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.material.button.MaterialButton
import net.cyteria.quran.thirdparty.buttonprogress.DownloadButtonProgress
import net.cyteria.quran_persian.R
import java.util.Timer

class WhatsNewFragment : Fragment() {

    @JvmField var isPlaying = false
    @JvmField var player: ExoPlayer? =  null
    @JvmField var progressTimer: Timer? = null

    /**
     * Looked up on each access through requireView, so it is only usable while the view exists.
     */
    private val playProgressView get() = requireView().findViewById<DownloadButtonProgress>(R.id.playProgressView)

    companion object {
        const val DEFAULT_POSITION = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_whats_new, container, false)
        return root
    }

    /**
     * Clearing the field after release makes later updateProgress calls do nothing but cancel the
     * timer.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        player?.release()
        player = null
    }

    /**
     * Stops rather than pauses, then refreshes so the progress view and flag reflect the stopped
     * player.
     */
    override fun onPause() {
        super.onPause()
        player?.apply {
            this.stop()
        }
        updateProgress()
    }

    fun updateProgress() {
        val player = this.player
        when (player?.playbackState) {
            // playbackState values 3, 6, 8 and 2 leave the timer running; any other value,
            // including a null player, cancels and clears it.
            3, 6, 8, 2 -> {}
            else       -> { progressTimer?.cancel(); progressTimer = null }
        }

        player?.apply {
            if (this.isPlaying) {
                val _duration = this.duration
                // A negative duration is treated as 60000 ms: position 15000 then gives 0.25 and a
                // progress of 25.
                val duration = if (_duration < 0) 60000L else _duration
                val posn = this.currentPosition.toFloat() / duration
                // Exactly 0 shows idle, any other value determinate, and exactly 1 additionally
                // shows finish.
                if (posn == 0.0f)
                    playProgressView.setIdle()
                else
                    playProgressView.setDeterminate()
                if (posn == 1.0f)
                    playProgressView.setFinish()
                playProgressView.currentProgress = (posn * 100).toInt()
            }
            // update state
            setPlaying(true)
            if (!this.isPlaying)
                setPlaying(false)
        }
    }

    /**
     * Only false touches the view, resetting progress to 0 and showing idle; true just sets the
     * flag.
     */
    fun setPlaying(playing: Boolean) {
        isPlaying = playing
        if (!playing) {
            playProgressView.setDeterminate()
            playProgressView.currentProgress = 0
            playProgressView.setIdle()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?){
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<MaterialButton>(R.id.button).setOnClickListener(PlayButtonListener(this, 0))
        requireView().findViewById<DownloadButtonProgress>(R.id.playProgressView).setOnClickListener(PlayButtonListener(this, 1))
    }
}
