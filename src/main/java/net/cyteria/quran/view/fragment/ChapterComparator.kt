/*
 * Orders Recitation items by the numeric value of their style, so that sorting groups same-style
 * recitations together.
 */
package net.cyteria.quran.view.fragment

import app.recitation.Recitation
import java.util.Comparator

class ChapterComparator : Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int {
        val s1=(o1 as Recitation).style.value
        val s2=(o2 as Recitation).style.value
        return compareValues(s1,s2)
    }
}
