/*
 * Orders Surah values ascending by index, using compareValues.
 */
package net.cyteria.quran.store

import app.quran.Surah

class SegmentIndexComparator : Comparator<Surah> {
    override fun compare(t1: Surah, t2: Surah): Int {
        return compareValues(t1.index, t2.index)
    }

}
