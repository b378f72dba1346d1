/*
 * Runs when a segment is checked. It turns the radio button's child index into a position, looks
 * up the Translation for that position plus one, and stores it in the settings and on the
 * fragment. It then refreshes the fragment's text. The title list is the shared reference that the
 * setup code may have reversed.
 */
package app.ui

import android.widget.RadioButton
import app.audio.LocaleFormatter
import app.model.Translation
import kotlin.jvm.internal.Ref.ObjectRef
import net.cyteria.quran.store.AyahTimingStyles
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran_persian.R

internal class SegmentCheckedListener(
    private val fragment: TranslationFragment,
    private val items: ObjectRef<List<String>>
) :
    (SegmentedButton, RadioButton) -> Unit {

    override fun invoke(segmentedButton: SegmentedButton, radioButton: RadioButton) {
        var checkedViewPosition = fragment.requireView().findViewById<SegmentedButton>(R.id.segmented).indexOfChild(radioButton)
        if (LocaleFormatter.isPersianLocale)
            // In a Persian locale the segments are mirrored, so with 3 titles child 0 maps to
            // position 2. The fragment text is refreshed even when no Translation is found.
            checkedViewPosition = items.element.size - checkedViewPosition - 1
        val position: Translation? = AyahTimingStyles.getTimingAt(checkedViewPosition + 1)
        if (position != null) {
            SettingsManager.Translations
                .instance
                .setCurrentTranslation(position)
            fragment.translation = position
        }
        fragment.updateText(true)
    }
}
