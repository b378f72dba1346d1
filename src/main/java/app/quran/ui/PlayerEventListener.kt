/*
 * When the Dua player becomes ready, this listener restarts the activity's progress timer, marks
 * the activity as playing, refreshes its options menu and broadcasts that another player started.
 */
package app.quran.ui

import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.audio.AppNotifications
import com.google.android.exoplayer2.Player
import net.cyteria.quran.App
import net.cyteria.quran.view.activity.DuaActivity
import notification.sendLocalBroadcast
import java.util.Timer
import java.util.TimerTask

class PlayerEventListener(val activity: DuaActivity) : Player.Listener {

	override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
		if (playbackState == Player.STATE_READY) {
			activity.timer?.cancel()
			activity.timer = Timer()
			val task = ProgressTimerTask(activity)
			// The first tick comes after 100 ms and then every 400 ms. The previous timer is
			// cancelled first, so only one timer runs.
			activity.timer?.schedule(task, 100, 400)
			activity.isPlaying = true
			activity.invalidateOptionsMenu()
			App.sendLocalBroadcast(Intent(AppNotifications.otherPlayerStartedNotification))
		}
	}

	class ProgressTimerTask(val activity: DuaActivity) : TimerTask() {
		override fun run() {
			// TimerTask runs on the timer's background thread, so the progress update is posted to
			// the main looper.
			val handler = Handler(Looper.getMainLooper())

			handler.post(DuaProgressTask(activity))
		}
	}
}
