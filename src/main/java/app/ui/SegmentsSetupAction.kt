/*
 * Sets up the timing-style segmented control from the timing titles and the owner's current
 * choice. It hides the control when there are fewer than two titles. In Persian locale it reverses
 * both the list and the selection, which SegmentCheckedAction mirrors back.
 */
package app.ui

import android.view.View
import androidx.core.view.children
import kotlin.jvm.internal.Ref
import app.audio.LocaleFormatter
import app.quran.ui.TafsirTouchListener
import net.cyteria.quran.store.AyahTimingStyles
import net.cyteria.quran.thirdparty.SegmentedButton

class SegmentsSetupAction(val owner: SegmentedViewHolder) : Function1<SegmentedButton, Unit> {
  override fun invoke(btn: SegmentedButton) {
    // InitItemsAction and SegmentCheckedAction share this reference, so both see the list after
    // any reversal.
    val items = Ref.ObjectRef<List<String>>()
    items.element = AyahTimingStyles.timings.map { i -> i.title() }
    // If nothing matches, this falls back to 0, so the first item is checked.
    var current = AyahTimingStyles.timings.indexOfFirst { it == this.owner.translations }.coerceAtLeast(0)

    if (items.element.size <= 1){
      this.owner.segmentedButton.visibility = View.GONE
    }

    if (LocaleFormatter.isPersianLocale){
      items.element = items.element.reversed()
      // For example, with 4 items, selection 1 becomes 2.
      current = items.element.size - 1 - current
    }

    btn.setInitialCheckedIndex(current)
    // Segments are only set up once, while the group is still empty
    if (this.owner.segmentedButton.children.count() <= 0) {
      btn.initWithItems(InitItemsAction(items))
      this.owner.segmentedButton.children.forEach { v -> v.setOnTouchListener(TafsirTouchListener(owner)) }
      btn.onSegmentChecked(SegmentCheckedAction(this.owner, items))
    }
    return Unit
  }
}
