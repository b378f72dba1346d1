package tabs

import app.audio.LocaleFormatter
import app.audio.getStringFormatted
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import net.cyteria.quran_persian.R

/**
 * Titles the search tabs in the order ContentPagerAdapter creates them: Quran, Translation and
 * Tafsir, without Translation where that adapter leaves it out.
 */
class SearchTabStrategy : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        val titles = if (LocaleFormatter.calendarMode == 1)
            listOf(R.string.Search_Tab_Quran, R.string.Search_Tab_Tafsir)
        else
            listOf(R.string.Search_Tab_Quran, R.string.Search_Tab_Translation, R.string.Search_Tab_Tafsir)
        tab.text = getStringFormatted(titles[position])
    }

    companion object {
        @JvmField
        val INSTANCE = SearchTabStrategy()
    }
}
