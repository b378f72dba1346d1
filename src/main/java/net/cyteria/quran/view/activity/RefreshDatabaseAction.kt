package net.cyteria.quran.view.activity

import net.cyteria.quran.store.PlaybackAdjustment

/**
 * Applies the adjustment's speed factor to the player, refreshes and hides the player controls,
 * then resumes playback.
 */
class RefreshDatabaseAction(private val activity: MainActivity, private val settings: PlaybackAdjustment) : Function0<Unit> {

    override fun invoke() {
        activity.audioPlayer.setSpeed(settings.factor)
        activity.updatePlayerControls()
        activity.hidePlayerControls(true, true)
        activity.audioPlayer.play()
    }
}
