/*
 * Holds pieces of text with offset and scale values, and prefixes the start and end text with a
 * Unicode direction mark taken from the system locale's layout direction.
 */
package app.audio

import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import android.view.View

class BidiText {
    val directionMark: String

    init {
        // API 24 and later read the first locale in the list, while older versions use the single
        // locale; RTL gives U+200F and any other direction gives U+200E.
        directionMark = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            when (TextUtils.getLayoutDirectionFromLocale(Resources.getSystem().configuration.locales[0])) {
                View.LAYOUT_DIRECTION_RTL -> "\u200F"
                else -> "\u200E"
            }
        } else {
            when (TextUtils.getLayoutDirectionFromLocale(Resources.getSystem().configuration.locale)) {
                View.LAYOUT_DIRECTION_RTL -> "\u200F"
                else -> "\u200E"
            }
        }
    }

    var text = ""
    /**
     * The mark is added on every read, so stored values stay unmarked; text gets no mark at all.
     */
    var startText = ""
        get() = directionMark + field

    var endText = ""
        get() = directionMark + field

    var offsetX = 0.0
    var offsetY = 0.0
    var scale = 0f
}
