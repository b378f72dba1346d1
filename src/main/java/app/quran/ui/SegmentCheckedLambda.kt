/*
 * Handles a tap on a tafsir source segment: it maps the segment back to its source, saves that
 * source's id, switches the activity to the matching tafsir, then reloads the content, clears the
 * search and updates the ayah range.
 */
package app.quran.ui

import android.widget.RadioButton
import app.audio.LocaleFormatter
import kotlin.jvm.internal.Ref
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.TafsirDatabase
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran.view.activity.TafsirActivity

class SegmentCheckedLambda(private val activity: TafsirActivity, private val itemsRef: Ref.ObjectRef<List<String>>) : Function2<SegmentedButton, RadioButton, Unit> {
    override fun invoke(button: SegmentedButton, segment: RadioButton) {
        val radioButton = segment
        val index = button.indexOfChild(radioButton)
        // This undoes the Persian reversal from InitSegmentsLambda: with 3 items, tapped child 0
        // maps to source 2.
        val selectedIndex = if (LocaleFormatter.isPersianLocale) {
            itemsRef.element.size - index - 1
        } else {
            index
        }

        val settings = SettingsManager.Tafsir
        settings.setCurrentIdTafsirDB(TafsirDatabase.tafsirSources[selectedIndex].id)
        val ayah = activity.ayah
        // The activity's tafsir is replaced only when the ayah has a translation for the new id;
        // otherwise it keeps the previous one.
        ayah?.getTranslation(settings.currentIdTafsirDB)?.let { activity.tafsir = it }

        // These calls run after the new id and tafsir are set, so they work on the newly chosen
        // source.
        activity.loadTafsir()
        activity.clearSearch()
        activity.updateAyahRange()
    }
}
