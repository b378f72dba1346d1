package extensions

import android.view.View

/** Paints the view's background in the colour. */
fun applyBackgroundColor(view: View, color: Int) {
    view.setBackgroundColor(color)
}
