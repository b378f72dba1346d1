/*
 * Compares by each selector's key in turn and returns the first non-zero result, so earlier
 * selectors take priority.
 */
package app.comparison

class FunctionComparator<T>(vararg val selectors: (T) -> Comparable<*>?) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        for (selector in selectors) {
            val result = compareValues(selector(a), selector(b))
            if (result != 0)
                return result
        }
        return 0
    }
}
