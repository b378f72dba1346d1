/*
 * Clears SearchActivity.savedPageIndex each time a tab loses selection; selecting or reselecting a
 * tab does nothing.
 */
package app.quran.ui

import com.google.android.material.tabs.TabLayout
import net.cyteria.quran.view.activity.SearchActivity

class SearchTabListener : TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab?) { }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        SearchActivity.savedPageIndex = null
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {}
}
