package util

import android.content.Context
import app.audio.resolveThemeColor

/** The colour a theme attribute (or a colour resource) gives in this context. */
fun colorFromAttr(context: Context, attr: Int): Int = context.resolveThemeColor(attr)
