/*
 * Sets up the translation segmented control. Titles come from AyahTimingStyles.timings, and the
 * checked segment is the current translation's. The control is hidden when there is at most one
 * title, and in a Persian locale both the titles and the start index are mirrored. One shared
 * title reference goes to the items supplier and to the checked listener, so both see the same
 * list.
 */
package app.ui

import android.view.View
import app.audio.LocaleFormatter
import app.audio.ResourceFunctions as ResourceUtils
import app.model.Language
import kotlin.jvm.internal.Ref.ObjectRef
import net.cyteria.quran.store.AyahTimingStyles
import net.cyteria.quran.store.LanguageManager
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran_persian.R

class SegmentedSetupLambda(private val fragment: TranslationFragment) : (SegmentedButton) -> Unit {

    override fun invoke(segmented: SegmentedButton) {
        val nameTexts = ObjectRef<List<String>>()
        nameTexts.element = AyahTimingStyles.timings.map { it.title() }

        var startPosition: Int? = AyahTimingStyles.timings.indexOf(
            SettingsManager.Translations.instance.currentTranslation
        )

        // indexOf returns -1 when the current translation is not in timings, which falls back to
        // the first segment.
        if (startPosition == null || startPosition < 0)
            startPosition = 0

        if (nameTexts.element!!.size <= 1) {
            fragment.requireView().findViewById<SegmentedButton>(R.id.segmented).visibility = View.GONE
        }

        if (LocaleFormatter.isPersianLocale) {
            nameTexts.element = nameTexts.element!!.reversed()
            // The index is mirrored along with the list, so with 3 titles a start of 0 becomes 2.
            startPosition = nameTexts.element!!.size - startPosition - 1
        }

        if (LocaleFormatter.calendarMode == 2 && LanguageManager.currentLanguage == Language.English)
            fragment.requireView().findViewById<SegmentedButton>(R.id.segmented).setTextSize(ResourceUtils.dpToPxInt(segmented.context, 10))

        segmented.setInitialCheckedIndex(startPosition!!)
        segmented.initWithItems(CheckedItemsLambda(nameTexts))
        segmented.onSegmentChecked(SegmentCheckedListener(fragment, nameTexts))
    }
}
