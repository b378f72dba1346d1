package net.cyteria.quran.other

import android.text.Spanned
import app.quran.Ayah

class AyahListItem(
    val ayah: Ayah?,
    highlightState: HighlightState?,
    var scrollPosition: Int,
    val textHash: Spanned?,
    val translation: String?,
    val type: ItemKind?
) {
    /**
     * Items for the same ayah hash alike; every item without an ayah hashes to 0.
     */
    override fun hashCode(): Int = ayah?.id ?: 0

    /** The row's text, its number label and its kind, under the names TranslationHeaderAdapter reads. */
    val text get() = textHash
    val numberText get() = translation
    val kind get() = type

    enum class ItemKind {
        Header,
        Bismillah,
        Ayah
    }

    enum class HighlightState {
        Normal,
        Highlighted
    }
}
