/*
 * Top-level helpers for string and plural resources, dp-to-pixel conversion, readable byte counts,
 * and theme colour and night-mode lookup, plus two lazily created caches. Resource text is read
 * through App.appContext. The JvmName makes Java see these as static ResourceUtils methods, and
 * ResourceFunctions forwards Kotlin callers to the same functions.
 */
@file:JvmName("ResourceUtils")

package app.audio

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import app.model.AnalyticsEvent
import net.cyteria.quran.App
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode2
import util.cache.Cache
import androidx.core.content.ContextCompat
import java.text.StringCharacterIterator
import java.util.Locale

/**
 * Two separate Cache instances, each created on first access; ResourceFunctions.analytics()
 * returns this one.
 */
val stringCache: Cache<AnalyticsEvent> by lazy { Cache() }

val localeCache: Cache<AnalyticsEvent> by lazy { Cache() }

val settings: ThemeMode2
    get() = SettingsManager.Display.theme

fun Context.resolveThemeColor(attr: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    // A non-zero data value is the colour itself; otherwise a referenced resource id is resolved
    // through ContextCompat, and the result is 0 when neither is set.
    return if (typedValue.data != 0)
        typedValue.data
    else {
        if (typedValue.resourceId != 0) ContextCompat.getColor(this, typedValue.resourceId) else typedValue.data
    }
}

fun Context.dpToPx(dp: Float): Float {
    val scaleFactor = resources.displayMetrics.density
    return dp * scaleFactor
}

fun Context.dpToPxInt(dp: Int): Int {
    val scaleFactor = resources.displayMetrics.density
    // Truncates toward zero, e.g. 3 dp at density 2.625 gives 7.875 and returns 7.
    return (dp * scaleFactor).toInt()
}

fun Long.formatFileSize(): String {
    var bytesInWhile = this
    // Values from -999 to 999 stay in bytes, e.g. 512 gives "512 B" with a non-breaking space.
    if (-1000 < bytesInWhile && bytesInWhile < 1000) {
        return "$bytesInWhile\u00A0B"
    }
    val iteratorInWhile = StringCharacterIterator("KMGTPE")
    while (true) {
        // The 999950 bound moves up a unit before %.1f would round to 1000.0: 999950 drops to 999
        // and prints "1.0 MB", while 1500 prints "1.5 KB".
        val condition1 = bytesInWhile <= -999950
        val condition2 = bytesInWhile >= 999950
        if ((condition1 || condition2).not())
            break
        bytesInWhile /= 1000
        iteratorInWhile.next()
    }
    return String.format(Locale.ROOT, "%.1f\u00A0%cB", bytesInWhile / 1e3, iteratorInWhile.current())
}

fun Context.isNightMode(): Boolean {
    val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
}

/**
 * value is both the plural selector and the format argument, so 3 picks the form for 3 and fills
 * it with 3.
 */
fun getQuantityText(quantifiableTextRes: Int, value: Int): String {
    return App.appContext.resources.getQuantityString(quantifiableTextRes, value, value)
}

fun getStringFormatted(id: Int, vararg args: Any): String {
    return App.appContext.resources.getString(id, *args)
}

fun getString(id: Int): String = getStringFormatted(id)

fun getLocalizedString(aString: String): String {
    val resIdRaw =
        App.appContext.resources.getIdentifier(aString, "string", App.appContext.packageName)
    if (resIdRaw == 0) {
        return "\u274C[NOT-LOCALIZED]\u274C"
    } else return App.appContext.getString(resIdRaw)
}

/**
 * Renamed because this function and the Long extension would both compile to a static
 * formatFileSize(long) in ResourceUtils; resolveThemeColor below has the same clash.
 */
@JvmName("formatFileSizeOf")
fun formatFileSize(bytes: Long): String = bytes.formatFileSize()

@JvmName("resolveThemeColorOf")
fun resolveThemeColor(context: Context, attr: Int): Int = context.resolveThemeColor(attr)

/**
 * The file's functions under one object, for Kotlin callers that name them as ResourceUtils.x
 * (import app.audio.ResourceFunctions as ResourceUtils).
 */
object ResourceFunctions {
    fun getString(id: Int): String = app.audio.getStringFormatted(id)
    // Null arguments become empty strings before formatting, so they print as nothing rather than
    // "null".
    fun getStringFormatted(id: Int, vararg args: Any?): String = app.audio.getStringFormatted(id, *args.map { it ?: "" }.toTypedArray())
    fun dpToPx(context: Context, dp: Float): Float = context.dpToPx(dp)
    fun dpToPxInt(context: Context, dp: Int): Int = context.dpToPxInt(dp)
    fun formatFileSize(bytes: Long): String = bytes.formatFileSize()
    fun resolveThemeColor(context: Context, attr: Int): Int = context.resolveThemeColor(attr)
    fun isNightMode(context: Context): Boolean = context.isNightMode()
    fun analytics() = app.audio.stringCache
    val stringCache get() = app.audio.stringCache
    val localeCache get() = app.audio.localeCache
}
