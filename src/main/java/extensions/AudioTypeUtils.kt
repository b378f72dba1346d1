package extensions

import android.view.ViewGroup
import android.widget.TextView
import app.audio.LocaleFormatter
import com.google.android.material.tabs.TabLayout

object AudioTypeUtils {
    /**
     * Gives the title of every tab already in the layout the app's regular font.
     */
    fun styleTabs(tabLayout: TabLayout) {
        val font = LocaleFormatter.Fonts.loadRegularFont()
        for (index in 0 until tabLayout.tabCount) {
            val tabView = tabLayout.getTabAt(index)?.view ?: continue
            for (child in 0 until (tabView as ViewGroup).childCount) {
                (tabView.getChildAt(child) as? TextView)?.typeface = font
            }
        }
    }
}
