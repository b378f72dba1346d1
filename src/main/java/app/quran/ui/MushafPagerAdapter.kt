/*
 * Builds one PageFragment per page for a ViewPager2 and passes it the page number, the optional
 * translation id and the view style as bundle arguments. The page count comes from
 * PageStore.pages, which must be loaded before the pager asks for it.
 */
package app.quran.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.model.Translation
import app.ui.PageFragment
import net.cyteria.quran.store.PageStore
import net.cyteria.quran.view.fragment.ViewType

class MushafPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    /**
     * Its id is sent as param2; while this is null the key is left out of the arguments.
     */
    var pageInfo: Translation? = null
    var onBoolChanged: ((Boolean) -> Unit)? = null
    /**
     * Holds whichever fragment this adapter created last, which need not be the one on screen.
     */
    var currentFragment: PageFragment? = null
    /**
     * Read only when a fragment is created, so a change affects only fragments created after it.
     */
    var viewStyle: ViewType = ViewType.Mushaf

    override fun createFragment(position: Int): Fragment {
        // Positions start at 0 and pages at 1, so position 0 shows page 1.
        val page = position + 1
        val shouldReload = pageInfo?.id
        val fragment = PageFragment()
        val args = Bundle()
        args.putInt("param1", page)
        if (shouldReload != null) {
            args.putInt("param2", shouldReload)
        }
        args.putInt("param3", viewStyle.value)
        fragment.arguments = args
        currentFragment = fragment

        return fragment
    }

    override fun getItemCount(): Int {
        return PageStore.pages!!.size
    }
}
