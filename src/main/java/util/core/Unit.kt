/*
 * A single object whose toString gives "kotlin.Unit", the same text as the standard Unit.
 */
package util.core

object Unit
{
    override fun toString(): String = "kotlin.Unit"
}
