/*
 * Ignores the query state it receives and refreshes fragment playback in the captured tafsir
 * activity.
 */
package net.cyteria.quran.view.activity

class TafsirCloseAction(activity: TafsirActivity) : Function1<TafsirActivity.Companion.QueryState, Unit> {
    private val activity: TafsirActivity = activity

    override fun invoke(v: TafsirActivity.Companion.QueryState) {
        activity.updateFragmentsPlayback()
    }
}
