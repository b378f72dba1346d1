/*
 * Sealed audio error type whose General case carries an optional internal description.
 */
package app.audio

import net.cyteria.quran.other.AudioPlayer

sealed class AudioError : Error() {
    init {
        AudioPlayer()
    }

    data class General(val internalDescription: String?) : AudioError()
}
