/*
 * Ignores its argument and refreshes fragment playback on the activity captured at construction.
 */
package net.cyteria.quran.view.activity

class ActivityRefreshAction(activity: MainActivity) : Function1<MainActivity, Unit> {
    private val activity: MainActivity = activity

    override fun invoke(v: MainActivity) {
        activity.updateFragmentsPlayback()
    }
}
