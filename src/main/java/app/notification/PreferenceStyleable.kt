package app.notification

import net.cyteria.quran_persian.R

/**
 * The attributes a settings row reads from its XML, in this order: indentDivider, showDisclosure.
 */
object PreferenceStyleable {
    val attrs: IntArray
        get() = R.styleable.CustomPreference
}
