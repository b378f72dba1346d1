package app.audio

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.cyteria.quran_persian.R

internal class AyahViewHolder(view: View): RecyclerView.ViewHolder(view) {

    /**
     * Declared non-null, so a layout without backgroundView fails when the holder is built.
     */
    val backgroundView: ImageView = itemView.findViewById(R.id.backgroundView)
    /**
     * This view and numberTextView are declared non-null too, as TranslationHeaderAdapter binds both.
     */
    val ayahTextView: TextView = itemView.findViewById(R.id.ayahTextView)
    val numberTextView: TextView = itemView.findViewById(R.id.numberTextView)
}
