/*
 * Inflates the player control bar and wires each button to a ControlClickListener with its own
 * numeric code. It then shows, hides, enables or dims buttons to match what the AudioPlayer is
 * playing. Views are looked up through findCachedView, which remembers each hit in viewCache.
 * updateControls needs audioPlayer to be set first, while the two text updaters read repeat counts
 * from SettingsManager.Player. Every id used must exist in the inflated layout, since lookups are
 * force-unwrapped and a missing view throws.
 */
package net.cyteria.quran.other

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import audio.ControlClickListener
import audio.LabelTouchListener
import app.audio.PlayerControls
import app.audio.getStringFormatted

import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran_persian.R

import app.recitation.Recitation

public class PlayerControllerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    internal var delegate: PlayerControls? = null
    /**
     * Keyed by view id. Only successful lookups are stored, so a missing id is searched again on
     * every call.
     */
    internal val viewCache = mutableMapOf<Int, View>()

    /**
     * updateControls returns early while this is null, so it has no effect before the player is
     * assigned.
     */
    var audioPlayer: AudioPlayer? = null

    companion object {

        const val NONE = 0
    }


    init {
        View.inflate(context, R.layout.view_player_controller, this)
        // Each button gets a distinct code so one listener type can tell them apart. Note that
        // code 1 goes to repeatRangeButton, further down.
        findCachedView(R.id.recitationButton)!!.setOnClickListener(ControlClickListener(this, 0))
        findCachedView(R.id.playbackSpeedButton)!!.setOnClickListener(ControlClickListener(this, 2))
        findCachedView(R.id.playPauseButton)!!.setOnClickListener(ControlClickListener(this, 3))
        findCachedView(R.id.backwardButton)!!.setOnClickListener(ControlClickListener(this, 4))
        findCachedView(R.id.forwardButton)!!.setOnClickListener(ControlClickListener(this, 5))
        findCachedView(R.id.backwardButton2)!!.setOnClickListener(ControlClickListener(this, 6))
        findCachedView(R.id.forwardButton2)!!.setOnClickListener(ControlClickListener(this, 7))
        findCachedView(R.id.skipBackwardButton)!!.setOnClickListener(ControlClickListener(this, 8))
        findCachedView(R.id.skipForwardButton)!!.setOnClickListener(ControlClickListener(this, 9))
        findCachedView(R.id.repeatButton)!!.setOnClickListener(ControlClickListener(this, 10))
        findCachedView(R.id.repeatRangeButton)!!.setOnClickListener(ControlClickListener(this, 1))
        // Both count labels receive the same LabelTouchListener value, so any state it holds is
        // shared between them.
        findCachedView(R.id.repeatRangeButtonTextView)!!.setOnTouchListener(LabelTouchListener)
        findCachedView(R.id.repeatButtonTextView)!!.setOnTouchListener(LabelTouchListener)

    }

    fun updateControls() {
        val songPlayer = audioPlayer ?: return

        // prevent repeat if tafsir is among playlist items
        val containsTafsir = songPlayer.audioAssets().any { it.recitation.kind == Recitation.Kind.Tafsir }
        findCachedView(R.id.repeatButton)!!.isEnabled = containsTafsir.not()
        // A disabled repeat button stays in place but is dimmed to alpha 0.3.
        findCachedView(R.id.repeatButton)!!.alpha = if (findCachedView(R.id.repeatButton)!!.isEnabled) 1f else 0.3f

        // Range repeat is off for tafsir-only playback and when the playback range is a single
        // ayah. Any other range enables it.
        val repeatRangeButtonEnabled = when {
            songPlayer.isTafsirOnly() -> false
            songPlayer.playbackRange() == AudioPlayer.PlaybackRange.Ayah -> false
            else -> true
        }
        if (repeatRangeButtonEnabled) {
            findCachedView(R.id.repeatRangeButton)!!.isEnabled = true
        } else {
            findCachedView(R.id.repeatRangeButton)!!.isEnabled = false
            findCachedView(R.id.repeatRangeButton)!!.isEnabled = false
        }

        // Skip buttons depend on played item options
        if (songPlayer.isTafsirOnly()) {
            findCachedView(R.id.repeatButton)!!.visibility = View.GONE
            findCachedView(R.id.repeatButtonTextView)!!.visibility = View.GONE
            findCachedView(R.id.repeatRangeButton)!!.visibility = View.GONE
            findCachedView(R.id.repeatRangeButtonTextView)!!.visibility = View.GONE
            findCachedView(R.id.forwardButton)!!.visibility = View.GONE
            findCachedView(R.id.backwardButton)!!.visibility = View.GONE

            findCachedView(R.id.forwardButton2)!!.visibility = View.VISIBLE
            findCachedView(R.id.backwardButton2)!!.visibility = View.VISIBLE
            findCachedView(R.id.skipBackwardButton)!!.visibility = View.VISIBLE
            findCachedView(R.id.skipForwardButton)!!.visibility = View.VISIBLE
        }else{
            findCachedView(R.id.repeatButton)!!.visibility = View.VISIBLE
            findCachedView(R.id.repeatButtonTextView)!!.visibility = View.VISIBLE
            findCachedView(R.id.repeatRangeButton)!!.visibility = View.VISIBLE
            findCachedView(R.id.repeatRangeButtonTextView)!!.visibility = View.VISIBLE
            findCachedView(R.id.forwardButton)!!.visibility = View.VISIBLE
            findCachedView(R.id.backwardButton)!!.visibility = View.VISIBLE

            findCachedView(R.id.forwardButton2)!!.visibility = View.GONE
            findCachedView(R.id.backwardButton2)!!.visibility = View.GONE
            findCachedView(R.id.skipBackwardButton)!!.visibility = View.GONE
            findCachedView(R.id.skipForwardButton)!!.visibility = View.GONE
        }

        // Set after the visibility switch, this dims the range button to 0.3 when the check above
        // disabled it.
        findCachedView(R.id.repeatRangeButton)!!.alpha = if (findCachedView(R.id.repeatRangeButton)!!.isEnabled) 1f else 0.3f

    }

    /**
     * A count of 0 means unlimited and shows the infinity sign. Other counts use the locale number
     * format.
     */
    fun updateRepeatCountText() {

        val player = SettingsManager.Player
        val repeatCount = player.repeatCount
        // The nullable cast lets a missing label skip the update, but a view with this id that is
        // not a TextView makes the cast throw.
        val button = findCachedView(R.id.repeatButtonTextView) as TextView?
        if (button != null) {
            if (repeatCount == 0) {
                button.text = "\u221E"
            } else {
                button.text = getStringFormatted(R.string.LocaleNumber, repeatCount)
            }
        }
    }

    /**
     * Follows the same rule as updateRepeatCountText, applied to repeatRangeCount and the range
     * label: 0 shows the infinity sign.
     */
    fun updateRepeatRangeText() {

        val player = SettingsManager.Player
        val repeatCount =player.repeatRangeCount
        val button = findCachedView(R.id.repeatRangeButtonTextView) as TextView?
        if (button != null) {
            if (repeatCount == 0) {
                button.text = "\u221E"
            } else {
                button.text = getStringFormatted(R.string.LocaleNumber, repeatCount)
            }
        }
    }

    /**
     * Returns the cached view when there is one; otherwise it searches the hierarchy and caches a
     * non-null result. Entries are never cleared, so a view replaced after inflation is still
     * served from the cache.
     */
    fun findCachedView(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }
}
