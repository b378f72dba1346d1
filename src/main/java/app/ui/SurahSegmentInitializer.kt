/*
 * Sets up the two-item Surah/Hizb segmented button and routes checked-segment events to the given
 * SurahListFragment through SegmentCheckedHandler2.
 */
package app.ui

import app.audio.LocaleFormatter
import app.audio.getStringFormatted
import net.cyteria.quran_persian.R
import net.cyteria.quran.thirdparty.SegmentedButton
import kotlin.jvm.internal.Ref

class SurahSegmentInitializer(
    private val listener: SurahListFragment,
) : (SegmentedButton) -> Unit {
    override fun invoke(button: SegmentedButton) {

        var items = listOf(
            getStringFormatted(R.string.SurahList_Segment_Surah),
            getStringFormatted(R.string.SurahList_Segment_Hizb)
        )

        var checkedIndex = 0
        // In the Persian locale the labels are reversed and index 1 is checked, so the Surah label
        // is still the checked one, just placed second.
        if(LocaleFormatter.isPersianLocale){
            checkedIndex = items.size-1
            items=items.reversed()
        }

        button.setInitialCheckedIndex(checkedIndex)
        // The list is passed wrapped in a Ref.ObjectRef, which is the holder SegmentItemsProvider
        // takes.
        button.initWithItems(SegmentItemsProvider(Ref.ObjectRef<List<String>>().also { it.element = items }))
        button.onSegmentChecked(SegmentCheckedHandler2(listener))
    }
}
