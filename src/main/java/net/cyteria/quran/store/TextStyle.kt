/*
 * Text style options, each carrying a fixed integer value.
 */
package net.cyteria.quran.store

enum class TextStyle(val value: Int) {
    Farsi(1),
    Clean(2);

    companion object
}
