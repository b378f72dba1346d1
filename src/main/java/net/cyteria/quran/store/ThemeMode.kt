/*
 * Lists three theme modes, each stored as an integer from 0 to 2. The empty companion lets other
 * code add functions to ThemeMode itself.
 */
package net.cyteria.quran.store

enum class ThemeMode(val value: Int) {
    System(0),
    Light(1),
    Dark(2);

    companion object
}
