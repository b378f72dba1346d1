package net.cyteria.quran.store

import app.quran.Juz

/**
 * Orders Juz values by ascending id; JuzLoader sorts with it.
 */
class JuzOrderComparator : Comparator<Juz> {
  override fun compare(o1: Juz, o2: Juz): Int = compareValues(o1.id, o2.id)
}
