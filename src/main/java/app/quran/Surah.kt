package app.quran

import app.model.Language
import net.cyteria.quran.store.LanguageManager

/**
 * A surah with its ayahs. The group id is the surah id, unshifted.
 */
class Surah(
    val id: Int,
    val index: Int,
    val nameAR: String,
    val nameFA: String,
    val nameEN: String,
    val type: SurahType,
    val juzNo: Int,
    val ayahsCount: Int,
    ayahs: List<Ayah>,
    val keywords: List<String>
) : AyahGroup(id, ayahs) {

    val number get() = index

    /**
     * The name in the current UI language.
     */
    val name: String
        get() = when (LanguageManager.currentLanguage) {
            Language.Arabic -> nameAR
            Language.Persian -> nameFA
            else -> nameEN
        }

    enum class SurahType(val code: Int) {
        Makki(1),
        Madani(2)
    }

    override fun equals(other: Any?) = (other as? Surah)?.id == id

    override fun hashCode() = id

    override fun toString() = "Surah(index:$index)"
}
