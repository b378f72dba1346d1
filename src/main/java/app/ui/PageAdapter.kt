package app.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.resolveThemeColor
import app.model.Translation
import net.cyteria.quran.other.AyahListItem
import net.cyteria.quran.store.SettingsManager

/**
 * A page's translation list for PageFragment: a row per header, bismillah and ayah, the ayah's
 * number beside its text, and the row's highlight colour (a theme attribute) behind it.
 * TranslationHeaderAdapter binds the same items in full and waits on ui/recycler; PageFragment
 * can move to it once it builds.
 */
class PageAdapter(val activity: Activity) : RecyclerView.Adapter<PageAdapter.ItemHolder>() {

    var translation: Translation = SettingsManager.Translations.currentTranslation
    private var items: List<AyahListItem> = emptyList()

    class ItemHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    fun setItems(newItems: List<AyahListItem>) {
        items = newItems
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        return ItemHolder(view as TextView)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = items[position]
        holder.textView.text = if (item.translation.isNullOrEmpty()) item.textHash else "${item.translation}. ${item.textHash}"
        holder.textView.setBackgroundColor(
            if (item.scrollPosition == android.R.color.transparent) 0 else activity.resolveThemeColor(item.scrollPosition))
        holder.itemView.tag = position
    }
}
