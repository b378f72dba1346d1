/*
 * Surah row that can sit under a JuzItem section header, storing that header through getHeader and
 * setHeader; it is equal to another row only when the exact class and the surah match, and it
 * hashes by surah number.
 */
package app.ui

import androidx.recyclerview.widget.RecyclerView
import eu.davidea.flexibleadapter.items.ISectionable
import app.quran.Surah

class SurahSectionableItem(surah: Surah) : SurahAdapter(surah), ISectionable<RecyclerView.ViewHolder, JuzItem> {
    private var header: JuzItem? = null

    override fun getHeader(): JuzItem? {
        return header
    }

    override fun setHeader(header: JuzItem?) {
        this.header = header
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != SurahSectionableItem::class.java) return false
        val thisItem: SurahSectionableItem = this
        val otherItem: SurahSectionableItem = other as SurahSectionableItem
        return thisItem.surah == otherItem.surah
    }

    override fun hashCode(): Int {
        return surah.number
    }

}
