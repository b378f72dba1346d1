/*
 * Handles a segment tap on the bookmark screen. It turns the tapped child's index into a logical
 * position and shows one of the two list containers for it. It then refreshes the status view,
 * leaves edit mode and clears IndexActivity's pending sub-index.
 */
package app.ui

import android.widget.FrameLayout
import android.widget.RadioButton
import app.audio.LocaleFormatter
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran.view.activity.IndexActivity
import net.cyteria.quran.view.fragment.BookmarkFragment
import net.cyteria.quran_persian.R

class SegmentCheckedListener2(
    private val fragment: BookmarkFragment
) : (SegmentedButton, RadioButton) -> Unit {

    override fun invoke(button: SegmentedButton, segment: RadioButton) {
        var position = fragment.requireView().findViewById<SegmentedButton>(R.id.segmented).indexOfChild(segment)
        if (LocaleFormatter.isPersianLocale) {
            // Persian layouts list the segments in reverse, so 1 - position restores the logical
            // index: child 0 becomes 1 and child 1 becomes 0.
            position = 1 - position
        }

        // The mapping flips with the list type. For Favourite, position 0 shows
        // recyclerViewContainer2 and hides recyclerViewContainer, and position 1 does the
        // opposite. For other types, position 0 shows recyclerViewContainer and hides
        // recyclerViewContainer2.
        if (fragment.listType == BookmarkFragment.BookmarkListType.Favourite) {
            fragment.requireView().findViewById<FrameLayout>(R.id.recyclerViewContainer2).visibility =
                if (position == 1) android.view.View.GONE else android.view.View.VISIBLE
            fragment.requireView().findViewById<FrameLayout>(R.id.recyclerViewContainer).visibility =
                if (position != 0) android.view.View.VISIBLE else android.view.View.GONE
        } else {
            fragment.requireView().findViewById<FrameLayout>(R.id.recyclerViewContainer2).visibility =
                if (position == 0) android.view.View.GONE else android.view.View.VISIBLE
            fragment.requireView().findViewById<FrameLayout>(R.id.recyclerViewContainer).visibility =
                if (position != 1) android.view.View.VISIBLE else android.view.View.GONE
        }

        fragment.updateStatusView()
        fragment.stopEditMode()
        IndexActivity.pendingSubIndex = null
    }
}
