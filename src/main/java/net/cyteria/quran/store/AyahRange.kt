/*
 * Holds a span of consecutive ayahs from fromAyah to toAyah that share one group id. Both ends are
 * lateinit, so they must be assigned before getLabel or getAyahs is called.
 */
package net.cyteria.quran.store

import app.audio.getStringFormatted
import net.cyteria.quran_persian.R
import app.quran.Ayah

class AyahRange(var groupId: Int = 1) {

    fun getLabel(): String {
        // One formatted string covers both cases. A single-ayah span gives the surah name and one
        // ayah number; a longer span gives the surah name and both numbers, taking the surah from
        // fromAyah only.
        val ayahRange = if (fromAyah == toAyah) {
            getStringFormatted(
                R.string.AyahRange_SingleAyah,
                fromAyah.surah!!.name,
                fromAyah.numberInSurah
            )
        } else {
            getStringFormatted(
                R.string.AyahRange_DuoAyah,
                fromAyah.surah!!.name,
                fromAyah.numberInSurah,
                toAyah.numberInSurah
            )
        }
        return ayahRange
    }

    fun getAyahs(): List<Ayah> {
        var currentAyah: Ayah = fromAyah
        val ayahs = ArrayList<Ayah>()
        ayahs.add(currentAyah)
        while (currentAyah.next != null) {
            // The walk follows next links and stops once the following id passes toAyah's id. For
            // example, ids 5 to 7 yield 5, 6 and 7. fromAyah itself is always included.
            if (currentAyah.next!!.id > toAyah.id) break
            ayahs.add(currentAyah.next!!)
            currentAyah = currentAyah.next!!
        }
        return ayahs
    }

    // ivars
    lateinit var fromAyah: Ayah
    lateinit var toAyah: Ayah
}
