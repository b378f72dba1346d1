/*
 * Handles taps on a PageFragment's rows. A row with an ayah becomes the only selection and is
 * highlighted. Its bounds are then passed to the fragment's listener.
 */
package app.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.util.Selections
import net.cyteria.quran.view.fragment.PlayState
import net.cyteria.quran_persian.R

class HizbClickListener(private val fragment: PageFragment)
    : ItemClickListener2 {

    override fun onItemClick(position: Int, view: View?) {
        checkNotNull(view)
        val item = fragment.listItems[position]
        val ayah = item.ayah ?: return

        fragment.updateAyahBackgrounds(Selections.of(ayah.numberInJuz))
        fragment.highlightAyah(ayah.numberInJuz, PlayState.Normal, true)
        // The rect is shifted from the row's own coordinates into the RecyclerView's, so the
        // listener gets the row's place inside the list.
        val r = Rect()
        view.getDrawingRect(r)
        fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .offsetDescendantRectToMyCoords(view, r)
        fragment.listener.onBindItem(ayah, r, fragment, view)
    }
}
