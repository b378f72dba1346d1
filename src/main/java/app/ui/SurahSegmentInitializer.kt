package app.ui

import app.audio.AppLocale
import app.audio.ResourceUtils
import net.cyteria.quran_persian.R
import net.cyteria.quran.thirdparty.SegmentedButton

class SurahSegmentInitializer(
    private val listener: SurahListFragment,
) : (SegmentedButton) -> Unit {
    override fun invoke(button: SegmentedButton) {

        var items = listOf(
            R.string.SurahList_Segment_Surah.strx,
            R.string.SurahList_Segment_Hizb.strx
        )

        // Persian reverses the segments and checks the last index, so Surah stays selected but is
        // listed last.
        var checkedIndex = 0
        if(AppLocale.isPersianLocale()){
            checkedIndex = items.size-1
            items=items.reversed()
        }

        button.setInitialCheckedIndex(checkedIndex)
        button.setItemsProvider(SegmentItemsProvider(items))
        button.setOnCheckedChangeListener(SegmentCheckedHandler2(listener))
    }
}
