/*
 * Sets up the dua segmented control. It builds the three localized labels, reverses them and
 * mirrors the selected position in Persian locale, and sets the initial check. It attaches the
 * item supplier and the checked listener only while the control has no children. The labels live
 * in a shared Ref so the checked listener reads the same, possibly reversed, list.
 */
package net.cyteria.quran.view.activity

import android.view.View
import androidx.core.view.children
import app.audio.LocaleFormatter
import app.audio.ResourceFunctions as ResourceUtils
import kotlin.jvm.internal.Ref
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran_persian.R

class DuaSegmentInitializer(private val activity: DuaActivity, private val dialogOwner: DuaActivity.SegmentedHeaderHolder) : Function1<SegmentedButton, Unit> {

    override fun invoke(segmentedButton: SegmentedButton) {
        val items = Ref.ObjectRef<List<String>>()
        items.element = listOf<String>(ResourceUtils.getString(R.string.DuaViewController_Segment_Dua1), ResourceUtils.getString(R.string.DuaViewController_Segment_Dua2), ResourceUtils.getString(R.string.DuaViewController_Segment_Dua3))

        // duaIndex is 1-based, so dua 1 becomes position 0; in Persian locale with 3 items that
        // position becomes 3 - 0 - 1 = 2.
        var selectedIndex = activity.duaIndex - 1 // convert to 0-based index

        if (items.element.size <= 1) {
            dialogOwner.segmentedButton.visibility = View.GONE
        }

        if (LocaleFormatter.isPersianLocale) {
            items.element = items.element.reversed()
            val total = items.element.size
            selectedIndex = total - selectedIndex - 1
        }

        segmentedButton.setInitialCheckedIndex(selectedIndex)

        // The child-count check stops a repeated call from setting the items again and adding a
        // second checked listener.
        if (dialogOwner.segmentedButton.children.count() <= 0) {
            segmentedButton.initWithItems(SegmentListInitializer(items))
            segmentedButton.onSegmentChecked(DuaSegmentCheckedListener(dialogOwner, items, activity))
        }
    }
}
