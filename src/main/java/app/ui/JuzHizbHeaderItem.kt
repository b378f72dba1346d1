package app.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.AboutIconClickListener
import app.audio.ResourceUtils
import app.quran.Juz
import net.cyteria.quran_persian.R

/**
 * List header for one Juz, showing its number and the page of its first ayah.
 */
class JuzHizbHeaderItem(val juz: Juz) : jb.a_2<JuzHizbHeaderItem.ViewHolder, jb.f_2<*, *>>() {
    init {
        d = true
    }

    override fun i(): Int {
        return viewType
    }

    override fun b(): Int {
        return R.layout.header_item_hizb
    }

    override fun d(
        view: View,
        e: gb.e_2<jb.d_2<RecyclerView.ViewHolder>>
    ): RecyclerView.ViewHolder {
        return ViewHolder(view, e)
    }

    /**
     * Equality depends only on juz. hashCode uses juz.id, so equal Juz values must share the same
     * id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != JuzHizbHeaderItem::class.java) return false
        val f1 = juz
        val that = other as JuzHizbHeaderItem
        return f1 == that.juz
    }

    override fun g(
        e: gb.e_2<jb.d_2<RecyclerView.ViewHolder>>,
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        val a = holder as ViewHolder

        val f1 = juz
        (a.itemView.findViewById<TextView>(R.id.title))?.text = ResourceUtils.getStringFormatted(R.string.Juz, f1.number)
        (a.itemView.findViewById<TextView>(R.id.page))?.let {
            // The Juz must have at least one ayah, and that first ayah must have a page. Otherwise
            // binding throws.
            it.text = ResourceUtils.getStringFormatted(R.string.SearchViewController_SearchResult_Item_Page, f1.ayahs[0].page!!.number)
        }
        a.y().setOnClickListener(AboutIconClickListener(this))
    }

    override fun hashCode(): Int {
        return juz.id
    }

    companion object {
        const val viewType = 102
    }

    inner class ViewHolder(
        view: View, e: gb.e_2<jb.d_2<RecyclerView.ViewHolder>>
    ) : lb.b_2(view, e, true) {
        override fun D(): Boolean {
            return true
        }
    }
}
