package app.ui

import app.quran.Ayah
import java.util.Comparator

/**
 * Orders ayahs by ascending ayah number.
 */
class VerseOrderComparator<T> : Comparator<Ayah> {
    /**
     * Equal ayah numbers give 0, so a stable sort keeps their input order.
     */
    override fun compare(a: Ayah, b: Ayah): Int = compareValues(a.ayahNumber, b.ayahNumber)
}
