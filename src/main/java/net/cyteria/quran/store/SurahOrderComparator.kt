/*
 * Orders surahs by ascending index; equal indexes compare as 0.
 */
package net.cyteria.quran.store

import app.quran.Surah
import java.util.Comparator

/**
 * Comparator for order of surahs
 * */
class SurahOrderComparator : Comparator<Surah> {
    override fun compare(o: Surah, o1: Surah): Int {
        return compareValues(o.index, o1.index)
    }

}
