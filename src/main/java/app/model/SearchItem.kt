package app.model

/**
 * One row of a tafsir database: its id, its text and the tafsir source it came from.
 */
class SearchItem(val idTafsir: Int, val text: String, val tagType: Int) {
    /** The search screen's label of how often the query occurs in this row. */
    var resultLabel = ""

    override fun toString() = "SearchItem(idTafsir:$idTafsir, tagType:$tagType)"
}
