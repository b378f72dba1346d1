package app.model

/**
 * One row of a tafsir database: its id, its text and the tafsir source it came from.
 */
class SearchItem(val idTafsir: Int, val text: String, val tagType: Int) {

    override fun toString() = "SearchItem(idTafsir:$idTafsir, tagType:$tagType)"
}
