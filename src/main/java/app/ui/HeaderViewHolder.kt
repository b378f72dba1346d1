package app.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Row of a section title in the search results; title keeps the text last bound to it.
 */
class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var title: CharSequence = ""
}
