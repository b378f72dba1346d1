package app.quran

import app.model.Language
import net.cyteria.quran.store.HizbLoader
import net.cyteria.quran.store.LanguageManager
import net.cyteria.quran.store.SurahLoader

/**
 * A juz with its ayahs. The group id is shifted by 2000.
 */
class Juz(
    val id: Int,
    val index: Int,
    val nameAR: String,
    val nameFA: String,
    val nameEN: String,
    ayahs: List<Ayah>
) : AyahGroup(id + 2000, ayahs) {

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

    /** The name, as the reader's page label reads it. */
    val title: String get() = name

    /**
     * The surahs that begin in this juz and the hizb quarters that begin in it, as the index lists
     * them under the juz.
     */
    val surahsLazy: Lazy<List<Surah>?> = lazy { SurahLoader.surahs.filter { it.juzNo == index } }
    val hizbsLazy: Lazy<List<Hizb>?> = lazy { HizbLoader.hizbs.filter { it.ayahs.firstOrNull()?.juzId == id } }

    override fun equals(other: Any?) = (other as? Juz)?.id == id

    override fun hashCode() = id

    override fun toString() = "Juz(index:$index)"
}
