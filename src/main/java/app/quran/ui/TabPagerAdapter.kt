/*
 * Supplies the five index tabs in order: surah list, bookmarks, favourites, notes and daily ayah.
 * The three middle tabs are each a BookmarkFragment with a different list type.
 */
package app.quran.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.ui.DailyAyahFragment
import app.ui.SurahListFragment
import net.cyteria.quran.view.fragment.BookmarkFragment

class TabPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

	override fun getItemCount(): Int = 5

	override fun createFragment(position: Int): Fragment {
		// Positions outside 0 to 4 fall back to the surah list.
		return when (position) {
			0 -> SurahListFragment()
			1 -> BookmarkFragment.newInstance(BookmarkFragment.BookmarkListType.Bookmark)
			2 -> BookmarkFragment.newInstance(BookmarkFragment.BookmarkListType.Favourite)
			3 -> BookmarkFragment.newInstance(BookmarkFragment.BookmarkListType.Note)
			4 -> DailyAyahFragment()
			else -> SurahListFragment()
		}
	}
}
