/*
 * Callback for an item long click, given its position and a possibly null view.
 */
package app.ui

import android.view.View

interface OnItemLongClickListener {
    fun onItemLongClick(position: Int, v: View?)
}
