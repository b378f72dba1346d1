/*
 * Lists resource kinds, each paired with a fixed integer code.
 */
package net.cyteria.quran.other

enum class ResourceType(val value: Int) {
    Quran(1), Translation(2), Tafsir(3), Bismillah(4);

    companion object
}
