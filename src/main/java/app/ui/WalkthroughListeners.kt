package app.ui

import android.view.View
import android.view.WindowInsets

/**
 * The walkthrough draws under the status bar: its views take the window's top inset as top
 * padding.
 */
object WalkthroughInsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        view.setPadding(view.paddingLeft, insets.systemWindowInsetTop, view.paddingRight, view.paddingBottom)
        return insets
    }
}
