/*
 * Compares two values with null sorting before any non-null value.
 */
package app.comparison

fun <T : Comparable<*>?> compareValues(a: T, b: T): Int {
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1
    return (a as Comparable<Any?>).compareTo(b)
}
