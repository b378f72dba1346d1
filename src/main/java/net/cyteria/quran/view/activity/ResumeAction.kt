package net.cyteria.quran.view.activity

/**
 * Timer callback that ignores the task it receives and stops the activity's timer.
 */
class ResumeAction(activity: MainActivity) : Function1<ResumeTimerTask, Unit> {
    private val activity: MainActivity = activity

    override fun invoke(v: ResumeTimerTask) {
        activity.stopTimer()
    }
}
