/*
 * Enumerates supported languages with stored codes, short language tags and a direction value;
 * fromCode returns null for unknown codes.
 */
package app.model

enum class Language(val code: Int)
{
    Arabic(1),
    English(2),
    Persian(3);

    val languageTag: String
        get() = when (this) {
            Arabic -> "ar"
            English -> "en"
            Persian -> "fa"
        }

    /**
     * Arabic and Persian both return 1 and English returns 2, so this value alone cannot tell
     * Arabic from Persian.
     */
    fun direction(): Int
    {
        return when (this) {
            Arabic -> 1
            English -> 2
            Persian -> 1
        }
    }

    companion object
    {
        fun fromCode(code: Int): Language?
        {
            return values().find { t -> t.code == code }
        }
    }
}
