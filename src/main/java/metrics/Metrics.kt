package metrics

import android.content.Context
import app.audio.dpToPx

/** dp to pixels at the context's density. */
fun dpToPx(context: Context, dp: Int): Float = context.dpToPx(dp.toFloat())
