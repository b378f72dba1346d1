// Stand-in for Anko commons (org.jetbrains.anko:anko-commons, not served here): the sequence
// helpers the app calls over a view's children and a menu's items.
package org.jetbrains.anko

import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

/** The direct children of this view, in order (none when it is not a ViewGroup). */
fun View.childrenSequence(): Sequence<View> {
    val group = this as? ViewGroup ?: return emptySequence()
    return (0 until group.childCount).asSequence().map { group.getChildAt(it) }
}

/** The items of this menu, in order. */
fun Menu.itemsSequence(): Sequence<MenuItem> =
    (0 until size()).asSequence().map { getItem(it) }
