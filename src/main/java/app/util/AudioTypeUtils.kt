package app.util

object AudioTypeUtils {
    /**
     * How many times [query] occurs in [text], without overlaps; an empty query counts 0.
     */
    fun countOccurrences(text: String, query: String): Int {
        if (query.isEmpty()) return 0
        var count = 0
        var index = text.indexOf(query)
        while (index >= 0) {
            count++
            index = text.indexOf(query, index + query.length)
        }
        return count
    }
}
