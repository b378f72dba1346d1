/*
 * Acquires the service's wifi lock inside an async block, but only if it is not already held, so
 * repeated calls do not acquire it twice.
 */
package app.audio

import net.cyteria.quran.other.AudioPlaybackService
import org.jetbrains.anko.AnkoAsyncContext

internal class WakeLockAcquire(private val owner: AudioPlaybackService) : (AnkoAsyncContext<*>) -> Unit {
    override fun invoke(scope: AnkoAsyncContext<*>) {
        if (!owner.wifiLock.isHeld()) owner.wifiLock.acquire()
    }
}
