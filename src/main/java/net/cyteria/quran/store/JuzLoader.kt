package net.cyteria.quran.store

import app.quran.Ayah
import app.quran.Juz

/**
 * Builds the Juz list from the Juz table, giving each row the ayahs from AyahStore.ayahs whose
 * juzId matches, then sorts by id into juzs. AyahStore.ayahs must already be loaded and grouped by
 * ascending juzId, and rows must arrive in that order for the start offset to line up.
 */
object JuzLoader {
  lateinit var juzs: List<Juz>
  fun loadJuzs() {
    val result: MutableList<Juz> = mutableListOf()
    QuranDatabaseHolder.QuranDbHelper.readableDatabase.rawQuery("SELECT id, [index], nameAR, nameFA, nameEN FROM Juz", null).use {
      var start = 0
      while (it.moveToNext()) {
        val identity = it.getInt(0)
        val index = it.getInt(1)
        val nameAR = it.getString(2)
        val nameFA = it.getString(3)
        val nameEN = it.getString(4)
        // Ayahs are ordered by juz, so the scan stops at the first ayah of a later juz
        val ayahsOfJuz = ArrayList<Ayah>()
        for (ayah in AyahStore.ayahs.drop(start)) {
          if (ayah.juzId == identity) {
            ayahsOfJuz.add(ayah)
            continue
          }
          // Ayahs with a smaller juzId are passed over; the first larger one stops the scan.
          if (ayah.juzId > identity) {
            break
          }
        }
        // For example, a row that took 15 ayahs moves the next scan's start forward by 15.
        start += ayahsOfJuz.count()
        result += Juz(id = identity, index = index, nameAR = nameAR, nameFA = nameFA,
          nameEN = nameEN, ayahs = ayahsOfJuz)
      }
    }
    result.sortWith(JuzOrderComparator())
    juzs = result
  }
}
