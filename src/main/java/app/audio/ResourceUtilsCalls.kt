package app.audio

import android.content.Context

/**
 * The ResourceUtils helpers as members, for Kotlin callers that name them through the
 * ResourceUtils file class (`ResourceUtils.getStringFormatted(...)`).
 */
object ResourceUtilsCalls {
    fun getString(id: Int): String = getStringFormatted(id)

    fun getStringFormatted(id: Int, vararg args: Any?): String = app.audio.getStringFormatted(id, *args.map { it ?: "" }.toTypedArray())

    fun dpToPxInt(context: Context, dp: Int): Int = context.dpToPxInt(dp)

    fun resolveThemeColor(context: Context, attr: Int): Int = context.resolveThemeColor(attr)
}
