/*
 * Maps an Ayah to its searchText1, used when joining several ayahs' text.
 */
package net.cyteria.quran.store

import app.quran.Ayah

object AyahNameSelector : (Ayah) -> String {
  override fun invoke(item: Ayah): String = item.searchText1
}
