/*
 * Maps an Ayah to its translation formatted with the Translation given at construction, used when
 * joining several ayahs.
 */
package net.cyteria.quran.store

import app.model.Translation
import app.quran.Ayah

class AyahTranslationSelector(private val translator: Translation) : (Ayah) -> String {
  override fun invoke(item: Ayah): String {
    return item.getFormattedTranslation(this.translator)
  }
}
