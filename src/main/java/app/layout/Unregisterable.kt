/*
 * Declares a single unregister operation for objects that can detach themselves.
 */
package app.layout

interface Unregisterable{
    fun unregister()
}
