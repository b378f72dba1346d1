/*
 * Handles a tap on a search segment. Depending on the fragment's search mode, the tapped position
 * selects the current translation or tafsir source; then the query is cleared, the results are
 * hidden and a new search is scheduled. The titles sit in a shared reference, so the count used is
 * the one current at tap time.
 */
package app.ui

import android.view.View
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.internal.Ref

import app.audio.LocaleFormatter
import net.cyteria.quran.store.AyahTimingStyles
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.TafsirDatabase
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran.view.activity.SearchActivity
import net.cyteria.quran.view.fragment.SearchFragment
import net.cyteria.quran_persian.R

class SegmentCheckedHandler(
    val fragment: SearchFragment,
    val segmentTitles: Ref.ObjectRef<List<String>>
) : (SegmentedButton, RadioButton) -> Unit {

    override fun invoke(button: SegmentedButton, segment: RadioButton) {
        var index = fragment.view!!.findViewById<SegmentedButton>(R.id.segmented).indexOfChild(segment)
        // With 3 titles, child 0 maps to index 2 and child 2 maps to index 0.
        if (LocaleFormatter.isPersianLocale) {
            // segments are laid out in reverse order for right-to-left languages
            index = segmentTitles.element.size - index - 1
        }
        val mode = fragment.mode
        if (mode == SearchFragment.SearchMode.Translation) {
            // The index is shifted by one before the lookup, so the first segment asks for entry
            // 1. A null result leaves the setting unchanged.
            index++
            val translation = AyahTimingStyles.getTimingAt(index)
            if (translation != null) {
                SettingsManager.Translations.setCurrentTranslation(translation)
            }
        } else if (mode == SearchFragment.SearchMode.Tafsir) {
            // The index goes straight into tafsirSources, so it must lie within that list's range.
            SettingsManager.Tafsir.setCurrentIdTafsirDB(TafsirDatabase.tafsirSources[index].id)
        }
        fragment.query = ""
        fragment.view!!.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.INVISIBLE
        fragment.scheduleSearch()
        fragment.searchView?.clearFocus()
        SearchActivity.pendingQuery = ""
    }
}
