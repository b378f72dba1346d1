/*
 * Fills the segmented source picker of a search fragment. In tafsir mode the segments are the
 * tafsir sources with the current tafsir checked; otherwise they are the timing entries with the
 * current translation checked. When nothing matches, index 0 is checked. With one item or none,
 * the fragment's segmented view is hidden. Under a Persian locale the order is reversed and the
 * checked index mirrored, and the check handler receives the list in its displayed order.
 */
package app.ui

import android.view.View
import app.audio.LocaleFormatter
import net.cyteria.quran.store.AyahTimingStyles
import net.cyteria.quran.store.TafsirDatabase
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran.view.fragment.SearchFragment
import net.cyteria.quran_persian.R
import kotlin.jvm.internal.Ref

class SegmentedButtonBinder(val fragment: SearchFragment) : (SegmentedButton) -> Unit {
    override fun invoke(segmentedButton: SegmentedButton) {
        var items: List<String> = AyahTimingStyles.timings.map { it.title() }
        val currentTranslation = SettingsManager.Translations.currentTranslation
        var checkedIndex = AyahTimingStyles.timings.indexOfFirst { it == currentTranslation }.takeIf { it >= 0 } ?: 0
        if (fragment.mode == SearchFragment.SearchMode.Tafsir) {
            items = TafsirDatabase.tafsirSources.map { it.title() }
            val currentTafsirId = SettingsManager.Tafsir.currentIdTafsirDB
            checkedIndex = TafsirDatabase.tafsirSources.indexOfFirst { it.id == currentTafsirId }.takeIf { it >= 0 } ?: 0
        }
        if (items.size <= 1) {
            (fragment.findCachedViewById(R.id.segmented) as SegmentedButton).visibility = View.GONE
        }
        if (LocaleFormatter.isPersianLocale) {
            items = items.reversed()
            // Mirrors the index into the reversed list: with 4 items and index 1 checked, the
            // result is 4 - 1 - 1 = 2.
            checkedIndex = items.size - 1 - checkedIndex
        }
        segmentedButton.setInitialCheckedIndex(checkedIndex)
        segmentedButton.initWithItems(SegmentedItemsProvider(items))
        // The handler receives the same possibly reversed list, so a checked position maps to the
        // title shown at that position.
        segmentedButton.onSegmentChecked(SegmentCheckedHandler(fragment, Ref.ObjectRef<List<String>>().also { it.element = items }))
    }
}
