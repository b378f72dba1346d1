/*
 * Shared function object that returns a recitation's display title as its key; the constructor is
 * private, so callers use instance.
 */
package app.audio

import app.recitation.Recitation

internal class ItemKeySelector private constructor() : (Recitation) -> Any? {
    override fun invoke(recitation: Recitation): Any? = recitation.displayTitle

    companion object {
        internal val instance = ItemKeySelector()
    }
}
