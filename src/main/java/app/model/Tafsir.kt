package app.model

import net.cyteria.quran.App
import net.cyteria.quran_persian.R

/**
 * A tafsir source; id picks its database file (Tafsir_00N.db).
 */
class Tafsir(val id: Int) {

    override fun equals(other: Any?) = (other as? Tafsir)?.id == id

    override fun hashCode() = id

    override fun toString() = "Tafsir(id:$id)"

    /** Its name on the segments that choose a tafsir: the entry of Tafsir_Titles at its id. */
    fun title(): String = App.appContext.resources.getStringArray(R.array.Tafsir_Titles)[id - 1]
}
