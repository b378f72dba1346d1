/*
 * Holds an index together with a title, both fixed at construction.
 */
package app.ui

class IndexedTitle(val index: Int, val title: String)
