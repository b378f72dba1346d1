/*
 * Forwards its captured timer to the player's onTimerTick and ignores the Context argument.
 */
package net.cyteria.quran.other

import android.content.Context
import java.util.Timer

class TimerCancelAction(private val player: AudioPlayer, private val timer: Timer)
    : Function1<Context, Unit> {
    override fun invoke(it: Context) {
        player.onTimerTick(timer)
    }
}
