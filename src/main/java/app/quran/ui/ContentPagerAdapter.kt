/*
 * Feeds the search screen's pager one SearchFragment per tab. The tab set depends on
 * LocaleFormatter.calendarMode: when it equals 1 there are two tabs, Quran and Tafsir, and
 * otherwise three, Quran, Translation and Tafsir.
 */
package app.quran.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.audio.LocaleFormatter
import net.cyteria.quran.view.fragment.SearchFragment

class ContentPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    override fun getItemCount(): Int {
        // The count and createFragment both read calendarMode, so it has to stay fixed while the
        // pager is shown for positions to keep matching their tabs.
        return if (LocaleFormatter.calendarMode == 1) 2 else 3
    }

    override fun createFragment(position: Int): Fragment {
        // Positions outside the listed ones get a SearchFragment built without newInstance
        // arguments.
        return when (LocaleFormatter.calendarMode == 1) {
            true -> {
                when (position) {
                    0 -> SearchFragment.newInstance(SearchFragment.SearchMode.Quran)
                    1 -> SearchFragment.newInstance(SearchFragment.SearchMode.Tafsir)
                    2 -> SearchFragment.newInstance(SearchFragment.SearchMode.Tafsir)
                    else -> SearchFragment()
                }
            }
            false -> {
                when (position) {
                    0 -> SearchFragment.newInstance(SearchFragment.SearchMode.Quran)
                    1 -> SearchFragment.newInstance(SearchFragment.SearchMode.Translation)
                    2 -> SearchFragment.newInstance(SearchFragment.SearchMode.Tafsir)
                    else -> SearchFragment()
                }
            }
        }
    }
}
