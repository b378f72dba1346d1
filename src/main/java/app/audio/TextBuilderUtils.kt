package app.audio

/** Appends a formatted string resource and then a separator to a text being built. */
object TextBuilderUtils {
    fun appendFormatted(id: Int, args: Array<Any?>, builder: StringBuilder, separator: Char): StringBuilder =
        builder.append(ResourceFunctions.getStringFormatted(id, *args)).append(separator)
}
