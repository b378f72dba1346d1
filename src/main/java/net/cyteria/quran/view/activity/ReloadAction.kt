package net.cyteria.quran.view.activity

/**
 * Resumes audio playback, then hides the player controls, passing true for both flags.
 */
class ReloadAction(activity: MainActivity) : Function0<Unit> {
    private val activity: MainActivity = activity

    override fun invoke() {
        activity.audioPlayer.play()
        activity.hidePlayerControls(true, true)
    }
}
