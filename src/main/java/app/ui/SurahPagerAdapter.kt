/*
 * Supplies a ViewPager2 with one WalkthroughPageFragment per entry of pageNumbers, passing the
 * page number as param1 and the position as param2; an empty list gives no pages.
 */
package app.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class SurahPagerAdapter(
    activity: FragmentActivity,
) : FragmentStateAdapter(activity) {
    var pageNumbers: List<Int> = listOf()
    override fun createFragment(position: Int): Fragment {
        return WalkthroughPageFragment().apply {
            val args = Bundle()
            args.putInt("param1", pageNumbers[position])
            args.putInt("param2",position)
            arguments = args
        }
    }

    override fun getItemCount(): Int = pageNumbers.size
}
