package app.ui

import app.arabic.SectionItem
import app.quran.Surah

class SurahSectionableItem(surah: Surah) : SurahAdapter(surah), SectionItem<JuzItem, SurahSectionableItem> {
    private var header: JuzItem? = null

    override fun getHeader(): JuzItem? {
        return header
    }

    fun setHeader(header: JuzItem?) {
        this.header = header
    }

    /**
     * Equality uses only the surah, not the header. The exact class check means subclasses never
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != SurahSectionableItem::class.java) return false
        val thisItem: SurahSectionableItem = this
        val otherItem: SurahSectionableItem = other as SurahSectionableItem
        return thisItem.surah == otherItem.surah
    }

    /**
     * Must stay consistent with equals: equal surahs need equal numbers.
     */
    override fun hashCode(): Int {
        return surah.number
    }

}
