package app.ui

import app.audio.getStringFormatted

/** The string resource this id names, in the app's current language. */
val Int.strx: String get() = getStringFormatted(this)
