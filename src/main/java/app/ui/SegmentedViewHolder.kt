/*
 * Holds a list row's segmented button and records the translation that SettingsManager reports as
 * current when the holder is created.
 */
package app.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran_persian.R

class SegmentedViewHolder(view: View) : RecyclerView.ViewHolder(view) {
	@JvmField var segmentedButton: SegmentedButton = itemView.findViewById(R.id.segmented)
	var translations = SettingsManager.Translations.instance.currentTranslation
}
