/*
 * When a segment is checked, finds the timing style for the tapped radio button and sets it as the
 * current translation.
 */
package app.ui

import android.widget.RadioButton
import kotlin.jvm.internal.Ref
import app.audio.LocaleFormatter
import net.cyteria.quran.store.AyahTimingStyles
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.thirdparty.SegmentedButton

class SegmentCheckedAction(
    val owner: SegmentedViewHolder,
    val items: Ref.ObjectRef<List<String>>
) : Function2<SegmentedButton, RadioButton, Unit> {
  override fun invoke(segmentedButton: SegmentedButton, view: RadioButton) {
    val index = owner.segmentedButton.indexOfChild(view)
    // Segments are shown in reverse order here, so the index is mirrored
    val position = if (LocaleFormatter.isPersianLocale) {
      // For example, with 3 items a tap on child 0 gives position 2.
      items.element.size - index - 1
    } else {
      index
    }
    // The zero-based position is passed as position + 1. If getTimingAt returns null, the setting
    // is left unchanged.
    AyahTimingStyles.getTimingAt(position + 1)?.let {
        SettingsManager.Translations.instance.setCurrentTranslation(it)
      }
  }
}
