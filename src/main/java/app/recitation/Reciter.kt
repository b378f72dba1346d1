/*
 * Represents a reciter and picks which localized form of its name to show, looking each one up by
 * a resource name built from localizationKey with dots and dashes turned into underscores.
 * Equality and hashing use only id.
 */
package app.recitation

import android.content.res.Configuration
import app.audio.getLocalizedString
import app.model.Language
import net.cyteria.quran.App
import net.cyteria.quran.store.LanguageManager
import java.util.Locale

class Reciter(
  val id: Int,
  val localizationKey: String,
  defaultsMask: Int,
  val sortOrder: Int,
) {

  /**
   * In English a medium name longer than 15 characters falls back to the short name, so a
   * 20-character name shows its short form.
   */
  val displayName get() =
    if (LanguageManager.currentLanguage == Language.English && this.mediumNameText.length > 15) {
      this.shortName
    } else {
      this.mediumNameText
    } as String

  val mediumName get() =
    getLocalizedString("Reciter.$localizationKey.Name.Medium".replace(".", "_").replace("-", "_"))

  private val mediumNameText get() =
    getLocalizedString(
      "Reciter.$localizationKey.Name.Medium".replace(".", "_").replace("-", "_"))

  /** The medium name as the English resources give it, whatever language the app shows. */
  val englishName: String get() {
    // Copies the current configuration with an English locale so the lookup ignores the app's
    // language. An unknown resource name yields id 0 and a fixed marker text instead.
    val config = Configuration(App.appContext.resources.configuration).apply { setLocale(Locale.ENGLISH) }
    return App.appContext.createConfigurationContext(config).let { english ->
      val name = "Reciter.$localizationKey.Name.Medium".replace(".", "_").replace("-", "_")
      val id = english.resources.getIdentifier(name, "string", english.packageName)
      if (id == 0) "\u274C[NOT-LOCALIZED]\u274C" else english.getString(id)
    }
  }

  val shortName get() =
    getLocalizedString("Reciter.$localizationKey.Name.Short".replace(".", "_").replace("-", "_"))

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    val reciter = other as? Reciter ?: return false
    if (this.id != reciter.id) return false
    return true
  }

  override fun hashCode(): Int {
    return id
  }

  override fun toString() = "Reciter[id:$id, localizationKey:$localizationKey]"
}
