/*
 * Handles a tap on a row of the recitation picker and stores the tapped Recitation as the current
 * selection, both in the adapter and in SettingsManager.Player. Which setting it writes depends on
 * the exact set in fragment.recitationTypes. Afterwards it redraws the list and posts a
 * DeferredActionTask to the main thread.
 */
package net.cyteria.quran.view.fragment

import android.os.Handler
import android.os.Looper
import android.view.View
import net.cyteria.quran.store.SettingsManager
import app.recitation.Recitation
import app.ui.DeferredActionTask
import app.ui.OnItemClickListener

class RecitationClickListener(val adapter: RecitationPickerFragment.RecitationAdapter,val fragment:RecitationPickerFragment) : OnItemClickListener {
    override fun onItemClick2(position: Int, view: View?) {
        val item = adapter.getItems()?.get(position)
        // Header rows such as IndexedTitle are not Recitations, so the cast yields null and the
        // tap is ignored.
        val selectedItem = ((item as? Recitation))// Get the selected item

        if (selectedItem == null) {
            return
        }
        when {
            fragment.recitationTypes == setOf(Recitation.Kind.Quran) -> {
                adapter.selectedRecitation = selectedItem
                SettingsManager.Player.instance.currentRecitation = (selectedItem)
            }

            fragment.recitationTypes == setOf(Recitation.Kind.Translation) -> {
                adapter.selectedRecitation = selectedItem
                SettingsManager.Player.instance.currentRecitationTranslation = (selectedItem)
            }
            fragment.recitationTypes == setOf(Recitation.Kind.Tafsir)-> {
                adapter.selectedRecitation = selectedItem
                SettingsManager.Player.instance.currentRecitationTafsir = (selectedItem)
            }
            // In the combined mode, the item's own kind picks the adapter field and the setting. A
            // Tafsir item, or any other set of types, changes no selection but still reaches the
            // redraw and the posted task.
            fragment.recitationTypes == setOf(Recitation.Kind.Quran, Recitation.Kind.Translation)-> {
                when (selectedItem.kind ) {
                    Recitation.Kind.Quran -> {
                        adapter.selectedRecitation = selectedItem
                        SettingsManager.Player.instance.currentRecitation = (selectedItem)
                    }
                    Recitation.Kind.Translation -> {
                        adapter.selectedTranslation = selectedItem
                        SettingsManager.Player.instance.currentRecitationTranslation = selectedItem
                    }
                    else -> {}
                }

            }
        }
        // Rebinds every row so the check mark moves from the old selection to the new one.
        adapter.notifyDataSetChanged()

        // Posting, rather than calling directly, runs the task after the current click handling
        // has returned.
        Handler(Looper.getMainLooper()).post(DeferredActionTask(fragment,selectedItem))
    }
}
