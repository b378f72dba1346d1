/*
 * Reads every row of the Surah table once and gives each surah its ayahs from AyahStore. It sorts
 * the result by index and stores it in surahs. AyahStore.ayahs must already hold the ayahs in
 * ascending pageId order. Reading surahs before loadSurahs finishes throws, because the lateinit
 * property is unset until then.
 */
package net.cyteria.quran.store

import app.quran.Ayah
import app.quran.Surah

object SurahLoader {
    lateinit var surahs : List<Surah>

    fun loadSurahs() {
        /* ayahOrdinal counts the ayahs already assigned to earlier surahs,
         * so each surah only scans the ayahs that follow them.
         */
        var ayahOrdinal = 0
        val surahs =  QuranDatabaseHolder.QuranDbHelper.readableDatabase.rawQuery(
            "SELECT id, [index], idJuz, nameAR, nameFA, nameEN, type, ayahsCount, keywords FROM Surah", null).use {
                val surahs = mutableListOf<Surah>()
                while (it.moveToNext()) {
                    val id = it.getInt(0)
                    val index = it.getInt(1)
                    val juzNo = it.getInt(2)
                    val surahNameAR = it.getString(3)
                    val surahNameFA = it.getString(4)
                    val surahNameEN = it.getString(5)
                    // The stored type code is overridden for indexes 13 and 55 (Makki) and for 70,
                    // 94, 100, 102 and 107 (Madani). Other indexes use the matching code, and an
                    // unknown code makes type!! throw below.
                    val type = Surah.SurahType.values().firstOrNull { type -> type.code == it.getInt(6)}.let {type ->
                        when (index) {
                            in listOf(13, 55) -> Surah.SurahType.Makki
                            in listOf(70, 94, 100, 102, 107) -> Surah.SurahType.Madani
                            else -> type
                        } }
                    val ayahsCount = it.getInt(7)
                    val surahAyahs = mutableListOf<Ayah>()

                    val ayahs = AyahStore.ayahs
                    // An ayah joins when its pageId equals id, and the first larger pageId ends
                    // the scan. The offsets therefore only line up if the table rows arrive in
                    // ascending id order.
                    for (ayah in ayahs.drop(ayahOrdinal)) {
                        if (ayah.pageId == id) {
                            surahAyahs.add(ayah)
                        }
                        else if (ayah.pageId > id) {
                            break
                        }
                    }
                    ayahOrdinal += surahAyahs.size
                    // A NULL keywords column becomes an empty text before splitting, which yields
                    // a list holding one empty string.
                    val keywords = (if (!it.isNull(8)) it.getString(8) else "").split(",")

                    surahs.add(
                        Surah(
                            id, index, surahNameAR, surahNameFA, surahNameEN,
                            type!!, juzNo, ayahsCount, surahAyahs, keywords)
                    )
                }
            surahs
            }
        // Rows are read in table order and sorted by index only after the ayahs are assigned, so
        // the offsets above are not affected.
        surahs.sortWith(SurahOrderComparator())
        this.surahs = surahs
    }

}
