/*
 * Holds one recitation's metadata, resolves its reciter lazily through ReciterStore and builds its
 * shown titles from localized string resources. Each title getter derives a resource name from key
 * and looks it up on every access. The enums map stored integer codes to cases, and isAllowedFor
 * limits which ayahs a recitation is offered for. Equality and hashing rest on id alone.
 */
package app.recitation

import app.model.Language
import app.quran.Ayah
import app.logging.Logger
import app.audio.getLocalizedString
import net.cyteria.quran.store.JuzLoader
import net.cyteria.quran.store.LanguageManager
import net.cyteria.quran.store.ReciterStore
import net.cyteria.quran.store.SurahLoader

class Recitation(
  val id: Int,
  val key: String,
  val kind: Kind,
  val unit: Unit,
  val style: Style,
  val script: Script,
  val lengthMs: Long,
  val code: String,
  val order: Int,
  val label: String,
  val timestamp: Long,
  val tier: Tier,
  val audioId: Int,
  val size: Int?,
  val defaultsMask: Int,
  defaultsMarker: Int,
) {

  /**
   * Resolved on first access; if getReciter throws, the error is logged and rethrown, and since
   * Kotlin's lazy stays uninitialized after a failure, the next access tries again.
   */
  private val reciterLazy = lazy {
    try {
      ReciterStore.getReciter(this.audioId)
    } catch (ex: Exception) {
      Logger.instance()
          .log(ex.localizedMessage)
      throw(ex)
    }
  }

  val reciter: Reciter
    get() {
      return this.reciterLazy.value
    }

  /**
   * Only the recitation picked by isSpecialCase can be refused: for ayah numbers strictly between
   * the last ayah of juzs[0] and the first of juzs[26], it is allowed only inside the ayah range
   * of surahs[35]. Both loaders must already hold at least 27 juzs and 36 surahs, or the !! calls
   * throw.
   */
  fun isAllowedFor(ayah: Ayah): Boolean {
    // Special Case
    if (this.isSpecialCase()) {
      // Some recitations should only show up for specific verses
      val ayahNumber = ayah
          .ayahNumber
      if ((ayahNumber > JuzLoader.juzs!![0].ayahs.lastOrNull()!!.ayahNumber) &&
          (ayahNumber < JuzLoader.juzs!![26].ayahs.firstOrNull()!!.ayahNumber)) {
        if ((ayahNumber < SurahLoader.surahs!![35].ayahs.firstOrNull()!!.ayahNumber) ||
            (ayahNumber > SurahLoader.surahs!![35].ayahs.lastOrNull()!!.ayahNumber))
          return false
      }
    }
    return true
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    val recitation = other as? Recitation ?: return false
    if (this.id != recitation.id) return false
    return true
  }

  override fun hashCode() = id

  enum class Tier(val value: Int) {
    All(1),
    FreeLimited(2),
    Premium(3),
    Test(4);

    companion object
  }

  enum class Style(val value: Int) {
    Tartil(1),
    Tajwid(2),
    Tahdir(3),
    Muallim(4),
    Word(5),
    Other(6);

    companion object {

    }
  }

  enum class Unit(val value: Int) {
    Word(1),
    Ayah(2);

    companion object {

    }
  }

  enum class Script(val value: Int) {
    Hafs(1),
    Warsh(2);

    companion object {

    }
  }

  enum class Kind(val value: Int) {
    Quran(1),
    Translation(2),
    Tafsir(3);

    companion object {
      /**
       * Returns null when no case has the given code.
       */
      fun fromValue(value: Int) = values().firstOrNull { it.value == value }
    }
  }

  fun isSpecialCase() = (this.id == 23)

  /**
   * Returns the looked-up text, not the name: key "a.b-c" gives the resource name
   * Recitation_a_b_c_Content_Medium, and the lookups below follow the same pattern.
   */
  val contentKey get() =
    getLocalizedString(
      "Recitation.${key}.Content.Medium".replace(".", "_").replace("-", "_"))

  val infoKey get() =
    getLocalizedString("Recitation.${key}.Info".replace(".", "_").replace("-", "_"))

  val titleMediumKey get() =
    getLocalizedString(
      "Recitation.${key}.Title.Medium".replace(".", "_").replace("-", "_"))

  val titleShortKey get() =
    getLocalizedString(
      "Recitation.${key}.Title.Short".replace(".", "_").replace("-", "_"))

  val typeMediumKey get() =
    getLocalizedString("Recitation.${key}.Type.Medium".replace(".", "_").replace("-", "_"))

  val typeShortKey get() =
    getLocalizedString("Recitation.${key}.Type.Short".replace(".", "_").replace("-", "_"))

  /**
   * Title "T" and content "C" give "T (C)"; an empty or identical content leaves just the title.
   */
  val fullTitle get() : String {
    val title: String = this.titleMediumKey
    return if (this.contentKey.isNotEmpty() && title != this.contentKey)
      "$title (${this.contentKey})"
    else
      title
  }

  /**
   * Same pattern with the medium type text, skipped for Style.Other.
   */
  val displayTitle get() : String {
    val title: String = this.titleMediumKey
    if (style == Style.Other) {
      return title
    }
    return if (typeMediumKey.isNotEmpty() && title != typeMediumKey)
      "$title (${typeMediumKey})"
    else
      title
  }

  /** The heading of a run of recitations of one kind and style in the picker: their type. */
  fun groupTitle(): String = typeMediumKey

  val shortDisplayTitle get() : String {
    val title: String = this.titleShortKey
    if (style == Style.Other) {
      return title
    }
    return if (typeShortKey.isNotEmpty() && title != typeShortKey)
      "$title (${typeShortKey})"
    else
      title
  }

  /**
   * Arabic gets its own phrase built from type and title text; every other language, and
   * Style.Other, gets displayTitle.
   */
  val localizedTitle : String
    get() : String {
      val title = this.displayTitle;
      if (this.style == Style.Other) {
        return title
      }
      if (LanguageManager.currentLanguage == Language.Arabic) {
        return "ل${typeMediumKey} القارئ ${titleMediumKey}"
      }
      return title
    }

  override fun toString() = "Recitation[id:${this.id}]"
}
