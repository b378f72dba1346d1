/*
 * Builds the Hizb list from the Hizb table, giving each row the ayahs from AyahStore.ayahs whose
 * hizbId matches, then sorts by id into hizbs. AyahStore.ayahs must already be loaded and grouped
 * by ascending hizbId. The start offset only lines up when rows arrive in that same order.
 */
package net.cyteria.quran.store

import app.quran.Ayah
import app.quran.Hizb

object HizbLoader {
  lateinit var hizbs: List<Hizb>
  fun loadHizbs() {
    val result: MutableList<Hizb> = mutableListOf()
    QuranDatabaseHolder.QuranDbHelper.readableDatabase.rawQuery("SELECT id, [index], nameAR, nameFA, nameEN FROM Hizb", null).use {
      var start = 0
      while (it.moveToNext()) {
        val identity = it.getInt(0)
        val index = it.getInt(1)
        val nameAR = it.getString(2)
        val nameFA = it.getString(3)
        val nameEN = it.getString(4)
        // Ayahs are ordered by hizb, so the scan stops at the first ayah of a later hizb
        val ayahsOfHizb = ArrayList<Ayah>()
        for (ayah in AyahStore.ayahs.drop(start)) {
          if (ayah.hizbId == identity) {
            ayahsOfHizb.add(ayah)
            continue
          }
          // Ayahs with a smaller hizbId are skipped, and a larger one ends the scan.
          if (ayah.hizbId > identity) {
            break
          }
        }
        // For example, if the first row takes 20 ayahs, the next scan begins at index 20.
        start += ayahsOfHizb.count()
        result += Hizb(id = identity, index = index, nameAR = nameAR, nameFA = nameFA,
          nameEN = nameEN, ayahs = ayahsOfHizb)
      }
    }
    result.sortWith(HizbOrderComparator())
    hizbs = result
  }
}
