/*
 * Exposes a ViewGroup's children as a Sequence; each iterator() call starts a fresh walk from
 * index 0.
 */
package app.views

import android.view.View
import android.view.ViewGroup

fun ViewGroup.children() = object : Sequence<View> {
    override fun iterator() = ViewGroupIterator(this@children)
}
