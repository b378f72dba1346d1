/*
 * Whenever a tab is selected, stores its position as IndexActivity's default tab index and clears
 * the pending sub-index. Reselecting or unselecting a tab does nothing.
 */
package app.quran.ui

import com.google.android.material.tabs.TabLayout
import net.cyteria.quran.view.activity.IndexActivity
import net.cyteria.quran_persian.R

class TabSelectionListener(val activity: IndexActivity) : TabLayout.OnTabSelectedListener {

	override fun onTabSelected(tab: TabLayout.Tab) {
		IndexActivity.pendingSubIndex = null
		val selectedTabPosition = activity.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition
		IndexActivity.defaultTabIndex = selectedTabPosition
	}

	override fun onTabReselected(tab: TabLayout.Tab?) {
	}

	override fun onTabUnselected(tab: TabLayout.Tab?) {
	}
}
