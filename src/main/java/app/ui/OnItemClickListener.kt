/*
 * Callback for an item click, given its position and a possibly null view.
 */
package app.ui

import android.view.View

interface OnItemClickListener {
    fun onItemClick2(position: Int, v: View?)
}
