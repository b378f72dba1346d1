/*
 * Gives DiffCallback a string key for item identity and content comparison.
 */
package ui.recycler

interface KeyedItem {

    fun getKey(): String

    fun isSameKey(from: Any?): Boolean

}
