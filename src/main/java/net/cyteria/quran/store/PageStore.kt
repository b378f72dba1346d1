/*
 * Loads the rows of the Page table and gives each page the ayahs from AyahStore.ayahs whose
 * surahId equals the page id. It then sorts the pages with SegmentSizeComparator and publishes
 * them. AyahStore.loadAyahs must already have run, because the ayah scan reads its list.
 */
package net.cyteria.quran.store

import android.database.Cursor
import app.quran.Ayah
import app.quran.Page

object PageStore {

    lateinit var pages: List<Page>
        private set

    fun loadPages() {
        val query = "SELECT id, [index], idJuz FROM Page"
        val cursor: Cursor =
            QuranDatabaseHolder.QuranDbHelper.readableDatabase.rawQuery(query, null)
        val pages1 = ArrayList<Page>()
        var index = 0
        cursor.use {
            while (cursor.moveToNext()) {
                val id: Int = cursor.getInt(0)
                val index1: Int = cursor.getInt(1)
                val juzId: Int = cursor.getInt(2)
                val ayahs = ArrayList<Ayah>()
                // Ayahs are ordered, so the scan resumes after those already taken by earlier pages
                for (ayah in AyahStore.ayahs.drop(index)) {
                    if (ayah.surahId == id) {
                        ayahs.add(ayah)
                        continue
                    }
                    // The scan ends at the first ayah with a larger surahId, so each page takes
                    // only a contiguous block of the ordered list.
                    if (ayah.surahId > id) break
                }
                // The next page's scan skips every ayah matched so far. For example, if the first
                // page took 7 ayahs, the second page starts at index 7.
                index += ayahs.size
                val p = Page(id, index1, juzId, ayahs)
                pages1.add(p)
            }
        }
        pages1.sortWith(SegmentSizeComparator())
        pages = pages1
    }
}
