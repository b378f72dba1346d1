package tabs

import app.audio.getStringFormatted
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import net.cyteria.quran_persian.R

/**
 * Titles the index tabs in the order TabPagerAdapter creates them: surahs, bookmarks, favourites,
 * notes and the ayah of the day.
 */
class IndexTabStrategies : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        val titles = listOf(R.string.Index_Tab_Surah, R.string.Index_Tab_Bookmark, R.string.Index_Tab_Favourite,
            R.string.Index_Tab_Note, R.string.Index_Tab_DailyAyah)
        tab.text = getStringFormatted(titles[position])
    }

    companion object {
        val instance = IndexTabStrategies()
    }
}
