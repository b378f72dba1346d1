/*
 * Reacts to a checked segment. It maps the tapped button to a 1-based dua index, loads that dua's
 * text, installs a new adapter on the recycler view and stops playback.
 */
package net.cyteria.quran.view.activity

import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import app.audio.LocaleFormatter
import kotlin.jvm.internal.Ref
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran_persian.R

class DuaSegmentCheckedListener(private val dialogOwner: DuaActivity.SegmentedHeaderHolder, private val items: Ref.ObjectRef<List<String>>, private val activity: DuaActivity) : Function2<SegmentedButton, RadioButton, Unit> {

    override fun invoke(sender: SegmentedButton, segment: RadioButton) {
        var newIndex = dialogOwner.segmentedButton.indexOfChild(segment)
        // In Persian locale the segments are laid out reversed, so the child position is mirrored;
        // with 3 items, child 0 becomes 3 - 0 - 1 = 2, which is dua 3.
        if (LocaleFormatter.isPersianLocale) {
            val total = items.element.size
            newIndex = total - newIndex - 1
        }

        val newDuaIndex = newIndex + 1 // convert to Dua index (1-based)
        activity.duaIndex = newDuaIndex
        activity.loadDuaText()

        // Rebuild adapter with new index
        val translations = activity.translations
        // A fresh adapter is built because the dua index is passed in when it is constructed.
        val adapter = activity.DuaAdapter(translations, activity.duaIndex).apply {
            setItems(activity.lines)
        }
        activity.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        activity.stopPlayback()
    }
}
