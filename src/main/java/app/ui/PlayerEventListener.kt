/*
 * Reacts to player events for a WhatsNewFragment. When playback becomes ready, it replaces the
 * fragment's progressTimer with a new one whose task posts updateProgress to the main thread. On
 * an error, it shows a network alert when the device is offline, then stops the player and marks
 * the fragment as not playing.
 */
package app.ui

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.kaopiz.kprogresshud.AppUtils
import java.util.Timer
import java.util.TimerTask
import app.audio.getStringFormatted
import net.cyteria.quran.store.ContentManager
import net.cyteria.quran_persian.R

class PlayerEventListener(val fragment: WhatsNewFragment) : Player.Listener {

    /**
     * Timer runs its tasks on its own background thread, so the update is posted to the main
     * looper before it touches any views.
     */
    class ProgressTimerTask(val fragment: WhatsNewFragment) : TimerTask() {

        override fun run() {
            val handler = Handler(Looper.getMainLooper())
            handler.post { fragment.updateProgress() }
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) {
        when (state) {
            // Each time the ready state arrives, a new Timer starts ticking after 100 ms and then
            // every 500 ms.
            Player.STATE_READY -> {
                // Cancelling first keeps only one timer alive when the ready state arrives again,
                // for example after buffering.
                fragment.progressTimer?.cancel()
                fragment.progressTimer = Timer()
                val timerSchedule = ProgressTimerTask(fragment)
                fragment.progressTimer?.schedule(timerSchedule, 100, 500)
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        getStringFormatted(R.string.Main_Alert_DownloadFailed_Error)
        // The alert appears only when there is no network connection, and its OK button does
        // nothing more than close it.
        if (!ContentManager.isNetworkConnected()) {
            val description = getStringFormatted(R.string.Main_Alert_DownloadFailed_NetworkReachability)
            val okAction = getStringFormatted(R.string.Main_Alert_DownloadFailed_OK)
            val okListener = DialogInterface.OnClickListener { _, _ -> }
            val progressDialogBuilder = MaterialAlertDialogBuilder(fragment.requireContext(), R.style.AlertDialogTheme)
            progressDialogBuilder.setMessage(description)
            val dialog = progressDialogBuilder.setPositiveButton(okAction, okListener).create()
            with(AppUtils) { dialog.styleDialogButtons() }
            dialog.show()
        }
        // This runs for every error, whether the device is connected or not.
        fragment.player?.stop()
        fragment.setPlaying(false)
    }
}
