/*
 * Describes one walkthrough page by its 1-based pageIndex into PageNames.pageNames and derives
 * from that name a language-specific tour image asset and a layout position.
 */
package net.cyteria.quran.view.fragment

import android.net.Uri
import app.ui.PageNames
import net.cyteria.quran.store.LanguageManager

class PageTourInfo(val pageIndex: Int) {
    fun isFirstPage(): Boolean = pageName() == "Page1"

    /**
     * pageIndex counts from 1, so 0 or any value above the list size throws
     * IndexOutOfBoundsException.
     */
    fun pageName(): String = PageNames.pageNames[pageIndex - 1]


    fun tourUri(): Uri {
        // For example, "Page3" becomes "tour_3_" plus the language tag. If
        // LanguageManager.currentLanguage is null, the !! throws.
        val name = pageName().replace("Page", "tour_") + "_" + LanguageManager.currentLanguage!!.languageTag
        return Uri.parse("file:///android_asset/tour/$name.webp")
    }

    // The names WalkthroughPageFragment reads.
    val name: String get() = pageName()
    val imageUri: Uri get() = tourUri()
    val imagePosition: PageLayout get() = layout()
    /** The last entry of PageNames. */
    val isLast: Boolean get() = pageIndex == PageNames.pageNames.size

    fun layout(): PageLayout {
        // Any name not listed gets top.
        return when (pageName()) {
            "Page14" -> PageLayout.landscape
            "Page22", "Page23", "Page16", "Page29", "Page36" -> PageLayout.middle
            "Page5" -> return PageLayout.middle
            "Page6_5" -> return PageLayout.middleTop
            else -> PageLayout.top
        }
    }

    enum class PageLayout(value: Int) {
        top(1),
        middle(2),
        bottom(3),
        landscape(4),
        fullTop(5),
        middleTop(6);

        companion object
    }

}
