package app.util

/** Index lists for PageFragment.updateAyahBackgrounds: the indexes left out of the reset. */
object Selections {
    fun of(vararg indexes: Int): List<Int> = indexes.toList()
}
