/*
 * Hizb row that can sit under a JuzHizbHeaderItem; the adapter sets and reads that header through
 * section.
 */
package app.ui

import app.quran.Hizb
import eu.davidea.flexibleadapter.items.ISectionable

class HizbSectionableItem(hizb: Hizb)
    : HizbItemDelegate(hizb), ISectionable<HizbItemDelegate.HizbViewHolder, JuzHizbHeaderItem> {
    var section: JuzHizbHeaderItem? = null

    override fun getHeader(): JuzHizbHeaderItem? = section

    override fun setHeader(header: JuzHizbHeaderItem?) {
        section = header
    }

    /**
     * Items equal when they are of the exact same class and their hizbs are equal. The hash is the
     * hizb's id.
     */
    override fun hashCode(): Int {
        return hizb.id
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return if (javaClass != other?.javaClass) false else hizb == (other as HizbSectionableItem).hizb
    }
}
