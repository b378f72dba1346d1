/*
 * Keeps a row view with its title text and icon image, each found by id once; it is a plain
 * holder, not a RecyclerView.ViewHolder.
 */
package app.audio

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import net.cyteria.quran_persian.R

class TitleIconViewHolder(val view: View) {
    val titleView: TextView = view.findViewById(R.id.title)
    val iconView: ImageView = view.findViewById(R.id.icon)
}
