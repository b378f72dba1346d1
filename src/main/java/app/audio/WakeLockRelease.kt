/*
 * Releases the service's wifi lock only when it is held, so a call without a prior acquire does
 * nothing.
 */
package app.audio

import net.cyteria.quran.other.AudioPlaybackService
import org.jetbrains.anko.AnkoAsyncContext

internal class WakeLockRelease(private val owner: AudioPlaybackService) : (AnkoAsyncContext<*>) -> Unit {
    override fun invoke(scope: AnkoAsyncContext<*>) {
        if (owner.wifiLock.isHeld()) owner.wifiLock.release()
    }
}
