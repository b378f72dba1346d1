package net.cyteria.quran.view.fragment

import app.recitation.Recitation
import java.util.Comparator

/**
 * Tajwid reciter sortOrder and other ids are compared as one number range, so the two interleave;
 * the later style sort separates them. Items must be Recitation, or the cast throws.
 */
class TajwidOrderComparator : Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int {
        // Tajwid recitations are ordered by their reciter, all others by id
        val order1= (o1 as Recitation).run { if (style==Recitation.Style.Tajwid)reciter.sortOrder else id }
        val order2= (o2 as Recitation).run { if (style==Recitation.Style.Tajwid)reciter.sortOrder else id }
        return compareValues(order1,order2)
    }
}
