/*
 * Sentinel that the Lazy classes compare by identity to tell an unset value from a stored null.
 */
package util.core

object UninitializedValue
