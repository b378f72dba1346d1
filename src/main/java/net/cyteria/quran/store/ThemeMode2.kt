/*
 * Two theme modes, Normal and Night, each given a constructor number.
 */
package net.cyteria.quran.store

enum class ThemeMode2(value : Int) {
    Normal(0),
    Night(1);

    companion object
}
