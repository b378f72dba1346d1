/*
 * Wraps an ExoPlayer built on the main looper for a single file, adding a wall-clock position
 * estimate, a volume cache, an optional loudness boost and completion and error callbacks. play
 * sets playWhenReady, and once the player reports ready, scheduleStart posts one delayed play call
 * guarded by playScheduled. Position is tracked as positionOffset plus the time since
 * playStartTime scaled by speed; seekTo, setPlaybackSpeed and the ready callback each fold or
 * reset these two fields. stop releases the player and any enhancer, so the instance cannot play
 * again afterwards.
 */
package app.audio

import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import timber.log.Timber
import java.io.File
import java.util.Date
import java.util.Timer
import app.quran.Ayah
import app.recitation.AudioSegment
import app.recitation.Timing
import app.recitation.Track
import net.cyteria.quran.App

/**
 * This class is wrapping ExoPlayer and providing an interface consistent with Android Media Player
 */
class FilePlayer(file: File) : Player.Listener {
    var sessionType: Track.Segment? = null
    var currentItem: Track? = null
    var currentPart: AudioSegment? = null
        private set

    var wasPlaying = false
    var savedPosition = 0.0
    /**
     * Cache used by setVolume to skip calls that would not change the volume; play zeroes it
     * together with the real volume.
     */
    var lastVolume = 0f
    var lastCode: Int? = null
    var lastDuration: Double? = null
    var queue: List<Ayah> = emptyList()
    var items: List<Timing> = emptyList()
    var linkedPlayer: FilePlayer? = null
    /**
     * Once set by scheduleStart, further delayed starts are skipped, and play no longer zeroes the
     * volume.
     */
    var playScheduled = false

    /**
     * Invoked when ExoPlayer reaches STATE_ENDED.
     */
    var onCompletion: (() -> Unit)? = null
    /**
     * Called with this player, 0 and the ExoPlayer error code; the returned Boolean is ignored
     * here.
     */
    var onError: ((FilePlayer, Int, Int) -> Boolean)? = null
    var muted = false
    var finished = false
    var fadeTimer: Timer? = null
    val player: ExoPlayer

    /**
     * init runs while enhancer is still null, so only targetGain is actually set there;
     * setCurrentPart creates the enhancer later and applies enabled and targetGain to it.
     */
    class PlayerListener : Player.Listener {
        var enhancer: LoudnessEnhancer? = null
        var enabled = true
        var targetGain: Int

        init {
            enhancer?.setEnabled(true)
            // LoudnessEnhancer takes its gain in millibels, so 2000 means 20 dB.
            targetGain = 2000
            enhancer?.setTargetGain(2000)
        }
    }

    // Loudness booster, created on first use
    val listener = lazy { PlayerListener() }

    init {
        val context = App.appContext
        val playerBuilder = ExoPlayer.Builder(context)
        // Tying the player to the main looper means its calls and listener callbacks run on the
        // main thread.
        playerBuilder.setLooper(Looper.getMainLooper())
        player = playerBuilder.build()
        queue = emptyList()
        items = emptyList()
        // Asset paths are added as media items, other files get a progressive media source
        val dataSourceFactory = DefaultDataSource.Factory(context)
        val extractorsFactory = DefaultExtractorsFactory()
        // Index seeking builds a seek index for MP3 files, so seeks land on the right time even
        // without a constant bitrate.
        extractorsFactory.setMp3ExtractorFlags(Mp3Extractor.FLAG_ENABLE_INDEX_SEEKING)
        // Any path containing "asset" anywhere is treated as an asset URI.
        if (!file.path.contains("asset")) {
            val mediaItem = MediaItem.fromUri(Uri.fromFile(file))
            val source = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .setContinueLoadingCheckIntervalBytes(1048576)
                .createMediaSource(mediaItem)
            player.setMediaSource(source)
        } else {
            // An index past the end of the empty playlist places the item at the end.
            player.addMediaItems(Int.MAX_VALUE, listOf(MediaItem.fromUri(Uri.parse(file.path))))
        }
        player.addListener(this)
    }

    fun setPlaybackSpeed(speed: Float) {
        try {
            // Elapsed time is folded into the offset at the old speed before the new speed
            // applies, and the clock restarts if playing, so earlier time is not rescaled.
            if (speed != this.speed && playStartTime != null) {
                updatePositionOffset()
                if (player.playWhenReady) {
                    playStartTime = Date()
                }
            }
            // Pitch stays at 1, so only the tempo changes.
            val param = PlaybackParameters(speed, 1f)
            player.playbackParameters = param
        } catch (ex: java.lang.Exception) {
        }
    }

    val speed: Float
        get() {
            return player.playbackParameters.speed
        }

    fun setVolume(volume: Float) {
        if (volume != lastVolume) {
            player.volume = volume
            lastVolume = volume
        }
    }

    /**
     * After release the ExoPlayer cannot be reused; errors during shutdown are swallowed.
     */
    fun stop() {
        try {
            playStartTime = null
            player.stop()
            player.release()
            if (listener.isInitialized()) {
                listener.value.enhancer?.release()
                listener.value.enhancer = null
            }
        } catch (ex: java.lang.Exception) {
        }
    }


    override fun onPlaybackStateChanged(playbackState: Int) {
        // The ended state reports completion. The ready state folds elapsed time into the offset
        // and may schedule play.
        if (playbackState == Player.STATE_ENDED) onCompletion?.invoke()
        else if (playbackState == Player.STATE_READY) {
            // Folds the time since the last start into the offset and restarts the clock when
            // playback becomes ready again after buffering.
            if (playStartTime != null)  {
                updatePositionOffset()
                playStartTime = Date()
            }
            if (player.playWhenReady) scheduleStart()
        }
    }

    private fun scheduleStart() {
        // Only the first call posts a delayed play.
        if (playScheduled) return
        // Start playback after a short delay
        Handler(Looper.getMainLooper()).postDelayed(
            this::play,
            1
        )
        playScheduled = true
    }


    /**
     * Wall-clock start of the current timing stretch; while null, position falls back to the
     * player's own position.
     */
    var playStartTime: Date? = null
        private set
    val hasSession: Boolean get() = sessionType != null

    fun seekTo(time: Double) {
        savedPosition = time
        // positionOffset is kept in milliseconds, savedPosition in seconds.
        val seekTo = time * 1000
        player.seekTo(seekTo.toLong())
        positionOffset = seekTo

        if (player.playWhenReady) {
            playStartTime = Date()
        }
    }

    val duration: Double
        get() {
            // Fall back to the part's duration while the player's duration is unknown
            var res = player.duration / 1000.0
            // ExoPlayer reports a negative duration while it is unknown, so the part's duration is
            // used instead, or 0.0 without a part.
            if (res < 0) {
                res = if (currentPart == null) 0.0 else currentPart!!.duration.toDouble()
            }
            return res
        }
    var positionOffset = 0.0
    fun updatePositionOffset() {
        // Adds the elapsed milliseconds scaled by speed, for example 2000 ms at speed 1.5 adds
        // 3000; playStartTime must be non-null here.
        positionOffset += (Date().time - playStartTime!!.time) * speed.toDouble()
    }

    val position: Double
        get() {
            try {
                var position: Long
                if (playStartTime != null) {
                    // Estimated position in milliseconds from wall time, speed and the accumulated
                    // offset.
                    position = 0L + ((Date().time - playStartTime!!.time).toDouble() * speed + positionOffset).toLong()
                } else {
                    position = player.currentPosition
                }
                if (position < 0) {
                    position = 0
                }
                val assumedPosition = player.currentPosition
                // Estimates more than 50 ms away from the player are averaged with it: 10300 and
                // 10000 give 10150, which is returned as 10.15 s.
                if (Math.abs(position - assumedPosition) > 50) {
                    position = (position + assumedPosition) / 2
                }
                // If the estimate is still 1000 ms or more from the player's position, the
                // player's value is used instead.
                var usePos = if (Math.abs(position - player.currentPosition) < 1000) position.toDouble() else assumedPosition.toDouble()

                usePos /= 1000.0 // to seconds
                return usePos
            } catch (ex: java.lang.Exception) {
                // Any failure returns the last sought time in seconds.
                return savedPosition
            }
        }
    fun setCurrentPart(part: AudioSegment) {
        // Only recitation id 3 gets an enhancer; other parts just become the current part.
        if (part.recitation?.id == 3) {
            // Boost the loudness for this recitation type
            val updatedItem = listener.value
            player.addListener(updatedItem)
            val playerAudioSessionId = player.audioSessionId
            val previous = updatedItem.enhancer
            // The previous enhancer is released before a new one is attached to the player's audio
            // session.
            previous?.release()
            val newEnhancer =
                LoudnessEnhancer(playerAudioSessionId)
            updatedItem.enhancer = newEnhancer
            newEnhancer.setEnabled(updatedItem.enabled)
            try {
                newEnhancer.setTargetGain(updatedItem.targetGain)
            } catch (ex: Exception) {
            }
        }

        currentPart = part
    }

    fun play() {
        // With no start pending, volume is zeroed using the same call setVolume uses, and
        // lastVolume with it, so the next timing tick's setVolume brings the track's volume back.
        if (!playScheduled) {
            player.volume = 0f
            lastVolume = 0f
        }
        player.playWhenReady = true

        // When not yet ready, the STATE_READY callback calls scheduleStart instead.
        if (player.playbackState == Player.STATE_READY) {
            scheduleStart()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Timber.d(error.localizedMessage)
        onError?.invoke(this, 0, error.errorCode)
    }

    fun isIdle() = player.playbackState == Player.STATE_IDLE

    fun stopFade() {
        fadeTimer?.cancel()
    }

}
