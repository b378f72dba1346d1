/*
 * Orders Page values ascending by their index, using compareValues.
 */
package net.cyteria.quran.store

import app.quran.Page

class SegmentSizeComparator : Comparator<Page> {
    override fun compare(t1: Page, t2: Page): Int {
        return compareValues(t1.index, t2.index)
    }


}
