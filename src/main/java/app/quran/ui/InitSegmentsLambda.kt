/*
 * Sets up the tafsir source selector: it lists the source titles, preselects the saved source,
 * hides the control when there is no choice to offer, and then attaches the item supplier and the
 * selection handler. The title list sits in one Ref that InitItemsLambda and SegmentCheckedLambda
 * also hold, so both see the reversed order that is applied here.
 */
package app.quran.ui

import android.view.View
import app.audio.LocaleFormatter
import kotlin.jvm.internal.Ref
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.TafsirDatabase
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran.view.activity.TafsirActivity

class InitSegmentsLambda(private val activity: TafsirActivity) : Function1<SegmentedButton, Unit> {
    override fun invoke(button: SegmentedButton) {
        val itemsRef = Ref.ObjectRef<List<String>>()
        itemsRef.element = TafsirDatabase.tafsirSources.map { it.title() }


        // Finds the source whose id matches the saved tafsir database id.
        var selectedIndex = TafsirDatabase.tafsirSources.indexOfFirst {
            it.id == SettingsManager.Tafsir.currentIdTafsirDB
        }
        // An unknown saved id or an empty source list falls back to segment 0.
        if (selectedIndex < 0)
            selectedIndex = 0

        // The control is hidden for a single source or none, when the activity disables the
        // selector, and in the About view.
        if (itemsRef.element.size <= 1 || !activity.showSourceSelector || activity.viewType == TafsirActivity.ViewType.About) {
            button.visibility = View.GONE
        }

        // Persian shows the segments in reverse, so the index is mirrored: with 4 sources, source
        // 1 becomes segment 4 - 1 - 1 = 2.
        if (LocaleFormatter.isPersianLocale) {
            itemsRef.element = itemsRef.element.reversed()
            selectedIndex = itemsRef.element.size - 1 - selectedIndex
        }

        button.setInitialCheckedIndex(selectedIndex)
        button.initWithItems(InitItemsLambda(itemsRef))
        button.onSegmentChecked(SegmentCheckedLambda(activity, itemsRef))
    }
}
