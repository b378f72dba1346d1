package com.kaopiz.kprogresshud

import android.content.Context
import android.text.SpannableString

// TEMPORARY stand-in (reader branch) for com/kaopiz/kprogresshud/AppUtils.kt (wait-listed): the
// member PageFragment calls in the English build only; text is returned unmarked. Delete this
// file when AppUtils.kt is brought in.
object AppUtils {
    fun highlightAllah(text: SpannableString, context: Context): SpannableString = text
}
