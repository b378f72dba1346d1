package net.cyteria.quran.view.activity

/**
 * Timer callback that ignores its task, hides the bottom panel and cancels the hide timer.
 */
class ShowResultAction(activity: MainActivity) : Function1<ShowResultTimerTask, Unit> {
    private val activity: MainActivity = activity

    override fun invoke(v: ShowResultTimerTask) {
        activity.hideBottomPanel(true)
        activity.cancelHideTimer()
    }
}
