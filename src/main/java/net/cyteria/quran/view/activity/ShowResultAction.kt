package net.cyteria.quran.view.activity

/**
 * Hides the bottom panel and cancels its hide timer; the event value is ignored.
 */
class ShowResultAction(activity: MainActivity) : Function1<MainActivity.EventA, Unit> {
    private val activity: MainActivity = activity

    override fun invoke(v: MainActivity.EventA) {
        activity.hideBottomPanel(true)
        activity.cancelHideTimer()
    }
}
