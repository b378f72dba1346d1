/*
 * Wraps an inflated view as a ViewHolder that keeps no extra binding state.
 */
package ui.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SimpleViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    init {
        HashMap<Int, View>().put(0, view)
    }
}
