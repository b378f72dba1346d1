/*
 * Runs one progress tick for the audio player. It checks that the tick still belongs to the active
 * timer and reapplies the current item's speed and volume. It then decides whether to keep
 * playing, move to the next ayah inside the same player, or hand off through playNext. The state
 * it reads and rewrites lives on AudioPlayer and its current player (position, lastDuration,
 * lastCode, queue, items, muted).
 */
package net.cyteria.quran.other

import android.content.Context
import android.util.Log
import java.util.Date
import java.util.Timer

class PlaybackTickAction(private val player: AudioPlayer, private val timer: Timer)
    : Function1<Context, Unit> {
    override fun invoke(e: Context) {
        // Ticks from a replaced timer are ignored, so an old timer cannot drive the current
        // playback.
        if (timer !== player.progressTimer()) {
            return
        }
        val ayah = player.currentAyah()
        val online = player.currentPlayer()
        val item = online?.currentItem
        val endTime = online?.lastDuration
        val index = online?.lastCode
        val recitation = online?.currentPart?.recitation
        if (ayah == null || online == null || item == null || endTime == null || index == null ||
                online.items.isEmpty() || recitation == null) {
            // When state is missing but a session and item exist, the tick only refreshes speed
            // and volume. Without them, playback stops and is reported as an inconsistency.
            if (online != null && online.hasSession && item != null) {
                online.setPlaybackSpeed(item.speed.toFloat())
                online.setVolume(item.volume.toFloat())
            } else {
                player.stopPlayback()
                player.didStopPlayingWithInconsistencyError()
            }
            return
        }

        online.setPlaybackSpeed(item.speed.toFloat())
        online.setVolume(item.volume.toFloat())
        // While muted, nothing is announced until the position comes within smallFraction of the
        // first item's speed value. Then the queue is announced once and muting ends.
        if (online.muted) {
            if (online.items[0].speed - online.position <= player.smallFraction) {
                online.muted = false;
                player.notifyAyahStarted(1, online.queue, recitation);
            }
        } else if (!(endTime - online.position > player.smallFraction)) {
            if (!player.repeatCurrent()) {
                val nextOnline = player.nextAyah(ayah, true, true)
                val currentRecitation = player.ayahSegments()[ayah]?.get(recitation);
                val nextRecitation = player.ayahSegments()[nextOnline]?.get(recitation);
                val segments = player.ayahTimings()[recitation]?.get(nextOnline);
                // Stays inside the same player only when there is a single player and the next
                // ayah maps to the same recitation segment. Its first timing must also start at or
                // after the current endTime. Otherwise the player is stopped and playNext takes
                // over.
                if (player.players().size < 2 && nextOnline != null &&
                        currentRecitation != null && nextRecitation != null &&
                        currentRecitation == nextRecitation &&
                        segments != null && !segments.isEmpty() &&
                        segments[0].speed >= endTime) {
                    // a segment of the current item still allows this ayah: restart from the first queued item
                    if (item.segments.isNotEmpty()) {
                        if (item.segments.any { it.isAllowedFor(ayah) }) {
                            online.stop()
                            player.stopTimingTimer()
                            player.initializePlayers()
                            player.currentPlayer = player.players().getOrNull(0)
                            player.playerIndex = 0
                            player.playNext()
                            return
                        }
                    }
                    // Switches to the next ayah in place: its range and timings replace the
                    // player's queue, items and end offset, and lastCode resets to 0.
                    player.changeAyah(nextOnline)
                    val result = player.ayahRange(nextOnline, recitation)
                    val items = result.ayahs
                    val duration = result.endOffset
                    player.notifyAyahStarted(1, items, recitation)
                    online.items = segments
                    online.lastDuration = duration
                    online.queue = items
                    online.lastCode = 0
                    player.updateNowPlayingInfo()
                    // Any failure while downloading the buffer is caught here, so the tick still
                    // completes.
                    try {
                        player.downloadBuffer()
                    } catch (e: Throwable) {
                    }
                } else {
                    Log.d("Tag", "STOP endTime: $endTime currentTime: ${online.position}, ${Date().time}")
                    online.stop()
                    player.stopTimingTimer()
                    player.playNext()
                }
            }
        } else {
            // Only an open-ended item (endTime Double.MAX_VALUE) at its last index with a single
            // player is checked. The tick returns early until the duration left after adding
            // largeFraction is within smallFraction.
            if (endTime == Double.MAX_VALUE && player.players().size < 2 && index == item.count - 1) {
                if (online.duration - (online.position + player.largeFraction) > player.smallFraction) {
                    return;
                }

                // stay on this item while one of its segments allows the ayah
                if (item.segments.isNotEmpty()) {
                    if (item.segments.any { it.isAllowedFor(ayah) }) {
                        return;
                    }
                }

                // The current player is kept as releasingPlayer before the timer stops and
                // playNext starts the next one.
                player.releasingPlayer = online
                player.stopTimingTimer()
                player.playNext()
            }
        }
    }

}
