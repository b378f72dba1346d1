/*
 * Holds one saved ayah reference with its type and date, and resolves the ayah on demand through
 * AyahStore using idAyah, not ayahId.
 */
package app.model

import app.quran.Ayah
import net.cyteria.quran.store.AyahStore
import java.util.Date

class Bookmark(val ayahId: Int?,
               val type: BookmarkType,
               val date: Date,
               val idAyah: Int)
{
    fun getAyah(): Ayah?
    {
        return AyahStore.getAyah(idAyah)
    }

    override fun toString(): String
    {
        return "Bookmark(idAyah:$idAyah)"
    }
}
