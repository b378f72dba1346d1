package net.cyteria.quran.store

import app.quran.Hizb

/**
 * Orders Hizb values by ascending id; HizbLoader sorts with it.
 */
class HizbOrderComparator : Comparator<Hizb> {
  override fun compare(o1: Hizb, o2: Hizb): Int = compareValues(o1.id, o2.id)
}
