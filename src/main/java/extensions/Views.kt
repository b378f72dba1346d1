package extensions

import android.content.Context
import android.view.MenuItem
import android.view.accessibility.AccessibilityManager

fun accessibilityManager(context: Context) =
    context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

/**
 * Enables or disables the item; a disabled item's icon is dimmed to 30%, as the bottom bar's
 * buttons are.
 */
fun MenuItem.setItemEnabled(enabled: Boolean) {
    isEnabled = enabled
    icon?.alpha = if (enabled) 255 else 77
}
