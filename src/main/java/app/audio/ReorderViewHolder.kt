/*
 * Caches the views of one reorderable list row for a RecyclerView: a background, a reorder image,
 * a delete button and a name label, each found by id once when the holder is built.
 */
package app.audio

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.cyteria.quran_persian.R

class ReorderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val backgroundView: View = itemView.findViewById(R.id.backgroundView)
    val reorderView: ImageView = itemView.findViewById(R.id.reorderView)
    val deleteButton: ImageButton = itemView.findViewById(R.id.deleteButton)
    val nameView: TextView = itemView.findViewById(R.id.name)

    init {
        itemView.findViewById<View>(R.id.divider)
    }
}
