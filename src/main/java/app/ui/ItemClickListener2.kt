/*
 * Callback contract that reports a clicked item's position and its view, which may be null.
 */
package app.ui

import android.view.View

interface ItemClickListener2 {
  fun onItemClick(position: Int, view: View?)
}
