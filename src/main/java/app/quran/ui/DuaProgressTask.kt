package app.quran.ui

import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import net.cyteria.quran.view.activity.DuaActivity
import net.cyteria.quran_persian.R

/**
 * One progress tick of the dua player, on the main looper: the row whose start time (the dua's
 * timings, in seconds) the playback has reached is selected and scrolled to the top; at the end of
 * the audio the playback is reset.
 */
class DuaProgressTask(val activity: DuaActivity) : Runnable {

	override fun run() {
		val player = activity.player ?: return
		if (player.playbackState == Player.STATE_ENDED) {
			activity.resetPlayback()
			return
		}
		val seconds = player.currentPosition / 1000.0
		val position = activity.timings.indexOfLast { it <= seconds }.takeIf { it >= 0 } ?: return
		val recyclerView = activity.findCachedView(R.id.recyclerView) as RecyclerView
		val adapter = recyclerView.adapter as? DuaActivity.DuaAdapter ?: return
		if (adapter.selectedPosition == position) return
		adapter.selectedPosition = position
		adapter.notifyDataSetChanged()
		val scroller = ScrollSpeedScroller(activity)
		scroller.targetPosition = position
		recyclerView.layoutManager?.startSmoothScroll(scroller)
	}
}
