/*
 * Caches the views of one dua row for a RecyclerView: a background, a divider and three text
 * views, each looked up once by id when the holder is built. Because the fields are non-null, a
 * missing id makes construction fail.
 */
package app.audio

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.cyteria.quran_persian.R

class DuaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val backgroundView: View = itemView.findViewById(R.id.backgroundView)
    val divider: View = itemView.findViewById(R.id.divider)
    /**
     * The row layout holds all three text views.
     */
    val duaTextView: TextView = itemView.findViewById(R.id.duaTextView)
    val duaDiacriticTextView: TextView = itemView.findViewById(R.id.duaDiacriticTextView)
    val duaTranslationTextView: TextView = itemView.findViewById(R.id.duaTranslationTextView)
}
