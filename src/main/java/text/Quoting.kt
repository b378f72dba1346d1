package text

import app.audio.LocaleFormatter

/** The text in the quotation marks of the UI language: «…» in Persian, “…” otherwise. */
fun String.asQuoted(): String = if (LocaleFormatter.isPersianLocale) "«$this»" else "“$this”"
