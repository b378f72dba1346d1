/*
 * Holds two values in an immutable, serializable data class that prints as (first, second).
 */
package util.core

import java.io.Serializable

data class Pair<out A, out B>(
    val first: A,
    val second: B
) : Serializable {

    override fun toString(): String = "($first, $second)"
}
