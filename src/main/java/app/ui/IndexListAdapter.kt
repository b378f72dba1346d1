/*
 * Binds two kinds of index lists in one adapter. When favorites is set, rows show Favourite surahs
 * with drag handles and delete buttons; otherwise Bookmark, BookmarkTafsir and
 * ParcelableTafsirNote entries use the search-result row layout. editMode shows the reorder and
 * delete controls, while touches and deletes are only forwarded to the ItemReorderListener.
 * Selection lives in the base adapter's position-keyed map, and each change re-notifies the
 * affected rows. Row highlighting reads shared static state from BookmarkFragment and
 * IndexActivity, so that state must be set before a rebind for the highlight to show.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.audio.LocaleFormatter
import app.audio.ReorderViewHolder
import util.colorFromAttr
import app.audio.getStringFormatted
import app.audio.setSpanToEnd
import app.model.Bookmark
import app.model.BookmarkTafsir
import app.model.BookmarkType
import app.model.Favourite
import app.model.ParcelableTafsirNote
import index.ItemReorderListener
import net.cyteria.quran.other.SearchResultViewHolder
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.SurahLoader
import net.cyteria.quran.view.activity.IndexActivity
import net.cyteria.quran.view.fragment.BookmarkFragment
import net.cyteria.quran_persian.R
import ui.recycler.BaseItemAdapter
import ui.recycler.AdapterProvider
import java.util.regex.Pattern

/**
 * favorites is fixed at construction and decides both the layout and the view holder type, so the
 * casts in bindItem only hold because both follow the same flag.
 */
class IndexListAdapter(context: Context, val favorites: Boolean = false) : BaseItemAdapter<Any>(), AdapterProvider {

    var touchHelper: androidx.recyclerview.widget.ItemTouchHelper? = null
    var editMode = false
    @JvmField var listener: ItemReorderListener? = null
    /**
     * adapter is this same instance, so the selection methods below work on this adapter's own
     * selectedItems.
     */
    override val adapter: BaseItemAdapter<*> = this

    override fun createItemViewHolder(inflater: LayoutInflater, position: Int, parent: ViewGroup): RecyclerView.ViewHolder {
        val res = if (favorites) R.layout.favorite_surah_list_item else R.layout.quran_list_item
        val view = inflater.inflate(res, parent, false)
        return if (favorites) ReorderViewHolder(view) else SearchResultViewHolder(view)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun bindItem(item: Any, position: Int, holder: RecyclerView.ViewHolder) {
        if (favorites) {
            holder as ReorderViewHolder
            if (item is Favourite) {
                // If the surah list isn't loaded or holds no matching number, the name is not set
                // and a recycled row keeps its previous text.
                val surah = SurahLoader.surahs?.firstOrNull { it.number == item.surahNumber }
                surah?.let {
                    // Under a Persian locale the row shows only the localized name; otherwise it
                    // shows the Arabic name in the Nassim font with a left-to-right mark, a line
                    // break, then the localized name at 75% size.
                    holder.nameView.text = if (LocaleFormatter.isPersianLocale) SpannableString(it.localizedName()) else TextUtils.concat(SpannableString(""),
                    SpannableString("\u200E${surah.arabicName}")
                    .also { it.setSpan(LocaleFormatter.Fonts.nassimRegularSpan, 0, it.toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }, SpannableString("\n")
                    .also { it.setSpan(
                        ForegroundColorSpan(Color.alpha(0)), 0, it.toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) },
                    SpannableString(it.localizedName())
                    .also { it.setSpanToEnd(RelativeSizeSpan(.75f), 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)}) as Spanned
                }

                holder.backgroundView.let {
                    // Only the row whose surah matches the pending ayah's surah is highlighted;
                    // the else branch resets recycled rows that were highlighted before.
                    if (item.surahNumber == BookmarkFragment.pendingAyah?.surahNumber) it.setBackgroundColor(colorFromAttr(it.context, R.attr.colorCellSelected))
                    else it.setBackgroundColor(Color.TRANSPARENT)
                }
                holder.reorderView.visibility = if (editMode) View.VISIBLE else View.GONE
                holder.deleteButton.visibility = if (editMode) View.VISIBLE else View.GONE
                // The touch is consumed only when it lands on an ImageView and the listener
                // reports it handled; any other touch returns false and falls through to normal
                // handling.
                holder.reorderView.setOnTouchListener({ v: View, event: MotionEvent ->
                    if (v is ImageView && listener?.onTouch(holder, v, event) == true) return@setOnTouchListener true
                    return@setOnTouchListener false
                })
                holder.deleteButton.setOnClickListener({
                    // adapterPosition is read when the click happens, so it reflects the row's
                    // current place after drags have moved it.
                    listener?.onDeleteClicked(holder.adapterPosition)
                })
            }
        } else {
            holder as SearchResultViewHolder
            // Every branch below assigns isVisible, and each one sets it to GONE, so the delete
            // button shows only in edit mode.
            val isVisible: Int;

            if (item is Bookmark) {
                item.ayah()?.let {
                    holder.bindSearchResult(it, SearchResultViewHolder.ContentType.Ayah, "")
                }
                holder.bottomView.visibility = View.VISIBLE
                if (item.type == BookmarkType.Bookmark) {
                    val ayah = item.ayah()
                    val page = ayah?.page()
                    // Bottom right text reads "hizb title - juz title", where the juz comes from
                    // the page's last ayah; each part becomes an empty string when its ayah, page,
                    // hizb or juz is missing.
                    val hizb = page?.hizb?.value

                    val juz = ayah?.page()?.ayahs?.lastOrNull()?.juz()
                    val juzName = if (ayah != null && page != null && hizb != null) {hizb.title()} else ""
                    val juzNumer = juz?.title().orEmpty()
                    holder.bottomRightText.text = "${juzName} - ${juzNumer}"
                }
                holder.setDate(item.date)
                isVisible = View.GONE
            } else if (item is BookmarkTafsir) {
                isVisible = View.GONE
                holder.bottomView.visibility = View.VISIBLE
                holder.bottomLeftText.text = ""

                // When no tafsir range is found, topStartText is left as the recycled row had it.
                // A range whose ayah has no surah throws at the !!.
                AyahStore.getTafsirRange(item.idTafsir, item.tagType)?.let { range ->
                    val sura = range.ayah().surah()!!
                    holder.topStartText.text = if (LocaleFormatter.isPersianLocale) {
                        SpannableString(range.reference())
                    } else {
                        val surah = SpannableString("\u200E" + sura.arabicName + ": ")
                            .also { it.setSpan(LocaleFormatter.Fonts.nassimBoldSpan, 0, it.toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                        // Keeps the part after the first colon of the reference, so a reference
                        // like "2:255" yields "255"; the reference must contain a colon.
                        val ayah = SpannableString(range.reference().split(":")[1])
                            .also {it.setSpan(LocaleFormatter.Fonts.nassimBoldSpan, 0, it.toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                        val persian = SpannableString("\n" + sura.localizedName())
                            .also { it.setSpanToEnd(RelativeSizeSpan(.75f), 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                        TextUtils.concat(surah, ayah, persian) as Spanned
                    }
                }
                holder.topEndText.text = item.tafsir.value?.title().orEmpty()
                holder.middleView.visibility = View.VISIBLE
                holder.ayahText.text = item.text
                // Tafsir bookmark text is capped at two lines, while notes below get four.
                holder.ayahText.maxLines = 2
                holder.ayahDiacriticText.visibility = View.GONE
                holder.setDate(item.date)
            } else if (item is ParcelableTafsirNote) {
                isVisible = View.GONE
                holder.bottomView.visibility = View.VISIBLE
                holder.bottomLeftText.text = ""

                AyahStore.getAyah(item.tafsirId)?.let {  ayah ->
                    holder.topStartText.text = holder.bindAyahTitle(ayah)
                    holder.topEndText.setText(getStringFormatted(R.string.Page, ayah.page()!!.number))
                }
                holder.middleView.visibility = View.VISIBLE
                // (?m) makes ^ match at each line start, so every line holding only spaces or tabs
                // is dropped along with its line break. For example, "a\n\n  \nb" becomes "a\nb".
                val clean = item.text.replace(Regex("(?m)^[ \t]*\r?\n"), "") // remove empty lines
                holder.ayahText.setText(SpannableString(clean).also { clean ->
                    val regex = Pattern.compile("«([^»]+)»")
                    val matcher = regex.matcher(clean)
                    while (matcher.find()) {
                        val color = colorFromAttr(holder.itemView.context, R.attr.colorAyahInNote)
                        clean.setSpan(ForegroundColorSpan(color), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                })
                holder.ayahText.maxLines = 4
                holder.ayahDiacriticText.visibility = View.GONE
                holder.setDate(item.date)
            }
            else {
                isVisible = View.GONE
            }
            holder.deleteButton.visibility = if (editMode) View.VISIBLE else isVisible
            // The row is highlighted only when its position equals IndexActivity.pendingSubIndex;
            // a null value highlights nothing.
            holder.setHighlighted(IndexActivity.pendingSubIndex?.let { position == it } ?: false)
            holder.deleteButton.setOnClickListener({
                // Reports the position that was passed to this bind call.
                listener?.onDeleteClicked(position)
            })
        }
    }

    /**
     * The four model types return their own id, or 0 when the id is null; an item of any other
     * type falls through to -1.
     */
    override fun getItemId(position: Int): Long {
        getItems()?.getOrNull(position)?.let { item ->
            when(item) {
                is Bookmark -> return item.id?.toLong() ?: 0L
                is BookmarkTafsir -> return item.id?.toLong() ?: 0L
                is Favourite -> return item.id?.toLong() ?: 0L
                is ParcelableTafsirNote -> return item.id?.toLong() ?: 0L
            }
        }

        getItems()?.get(position)?.hashCode()
        return -1L
    }

    /**
     * Every row is rebound, because any of them may have shown as selected.
     */
    fun clearSelection() {
        adapter.selectedItems.clear()
        adapter.notifyDataSetChanged()
    }

    /**
     * Collects the map's keys, which are exactly the selected positions, because toggleSelection
     * removes keys rather than storing false.
     */
    fun getSelectedItems(): List<Int> {
        var items = ArrayList<Int>()
        for (i in 0 until adapter.selectedItems.size()) {
            items.add(adapter.selectedItems.keyAt(i))
        }
        return items
    }

    /**
     * Deleting the key instead of storing false keeps every remaining key a selected position,
     * which getSelectedItems relies on.
     */
    fun toggleSelection(pos: Int) {
        if (adapter.selectedItems.get(pos, false)) {
            adapter.selectedItems.delete(pos)
        } else {
            adapter.selectedItems.put(pos, true)
        }
        // Only the toggled row is rebound.
        adapter.notifyItemChanged(pos)
    }

    // The names BookmarkFragment uses for this adapter's edit state, listener, drag helper and
    // selection.
    @get:JvmName("isInEditMode") @set:JvmName("setInEditMode")
    var isEditMode by ::editMode
    var isSelectable = false
    var itemListener by ::listener
    var itemTouchHelper by ::touchHelper
    val selectionState get() = this
    val selected get() = getSelectedItems()
    fun getSelectedPositions() = getSelectedItems()
}

