/*
 * Sets up the bookmark screen's two-segment control. It picks labels and accessibility
 * descriptions by list type and reverses both for Persian locales. It then sets the initially
 * checked segment, fills in the items and attaches SegmentCheckedListener2 to handle taps.
 */
package app.ui

import androidx.core.view.children
import app.audio.LocaleFormatter
import app.audio.ResourceFunctions as ResourceUtils
import kotlin.jvm.internal.Ref
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran.view.fragment.BookmarkFragment
import net.cyteria.quran_persian.R

class SegmentSetup(
    private val fragment: BookmarkFragment
) : (SegmentedButton) -> Unit {

    override fun invoke(button: SegmentedButton) {
        // The labels live in a Ref so SegmentLabelsInitializer reads the final, possibly reversed
        // list.
        val labels = Ref.ObjectRef<List<String>>()
        // Ordinal 0 gets the Surah and Ayah labels; any other list type gets Quran and Tafsir.
        labels.element = when (fragment.listType.ordinal) {
            0 -> listOf(
                ResourceUtils.getStringFormatted(R.string.Bookmark_Segment_Surah),
                ResourceUtils.getStringFormatted(R.string.Bookmark_Segment_Ayah)
            )
            else -> listOf(
                ResourceUtils.getStringFormatted(R.string.Bookmark_Segment_Quran),
                ResourceUtils.getStringFormatted(R.string.Bookmark_Segment_Tafsir)
            )
        }

        var descriptions = when (fragment.listType.ordinal) {
            0 -> listOf("Surah", "Ayah")
            else -> listOf("Quran", "Tafsir")
        }

        var defaultIndex = 0
        // Labels and descriptions are reversed together, so each child's description still matches
        // its label. defaultIndex becomes the last child, which is 1 for two items, and after the
        // reversal that is still the first logical segment.
        if (LocaleFormatter.isPersianLocale) {
            labels.element = labels.element.reversed()
            descriptions = descriptions.reversed()
            defaultIndex = labels.element.size - 1
        }

        button.setInitialCheckedIndex(defaultIndex)
        button.initWithItems(SegmentLabelsInitializer(labels))
        button.children.forEachIndexed { index, child ->
            child.contentDescription = descriptions[index]
        }

        button.onSegmentChecked(SegmentCheckedListener2(fragment))
    }
}
