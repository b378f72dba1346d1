package app.model

import net.cyteria.quran.App
import net.cyteria.quran_persian.R

/**
 * A text translation shipped in the Ayah table; index picks its column (see
 * Ayah.getTranslationText).
 */
class Translation(val id: Int, val format: TextFormat = TextFormat.Plain, val checksum: String = "") {

    val index get() = id

    enum class TextFormat {
        Plain,
        Html
    }

    override fun equals(other: Any?) = (other as? Translation)?.id == id

    override fun hashCode() = id

    override fun toString() = "Translation(id:$id)"

    /** Its name on the search screen's segments: the entry of Translation_Titles at its id. */
    fun title(): String = App.appContext.resources.getStringArray(R.array.Translation_Titles)[id - 1]
}
