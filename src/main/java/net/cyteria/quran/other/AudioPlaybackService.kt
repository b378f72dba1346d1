/*
 * Runs audio playback as an Android service that hands a player to bound clients and relays
 * transport commands to it. Commands reach the player along three paths: notification
 * PendingIntents arriving in onStartCommand, MediaSessionCallback, and the becoming-noisy
 * broadcast. Progress flows the other way, from playbackProgress through updatePlaybackState into
 * the media session, with syncPlaybackState mapping the player's own state onto session states.
 * onCreate must run before focus is requested on Android O and later, because it builds the focus
 * request; it also registers the receiver that onDestroy removes.
 */
package net.cyteria.quran.other

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import audio.AudioFocusChangeHandler
import audio.PlaybackProgress
import net.cyteria.quran.App
import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran_persian.R

@SuppressLint("Registered")
open class AudioPlaybackService : Service() {
    companion object

    /**
     * Set in onBind to the service itself, so it stays null until a client binds, and every use
     * goes through a null-safe call.
     */
    var player: AudioPlayer? = null
    var mediaSession: MediaSessionCompat? = null
    var audioFocusRequest: AudioFocusRequest? = null
    var isActive = false
    val binder = PlayerBinder()
    var notificationHelper = NotificationHelper()
    /**
     * Shared builder: the action mask set in onCreate or updateActions stays in it and is included
     * in every later state that updatePlaybackState builds.
     */
    val playbackStateBuilder = PlaybackStateCompat.Builder()
    val metadataBuilder = MediaMetadataCompat.Builder()
    val audioManager = App.appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

    @Suppress("DEPRECATION")
    var wifiLock: WifiManager.WifiLock =
        (App.appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "QuranAudioLock")
    /**
     * Source of the position and speed that updatePlaybackState reports, with the position scaled
     * by 1000 into milliseconds.
     */
    val playbackProgress = PlaybackProgress()

    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged).
    val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                player?.pause()
            }
        }
    }
    /**
     * The same listener instance serves both the O+ focus request and the older requestAudioFocus
     * call.
     */
    val audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener = AudioFocusChangeHandler(this)

    /**
     * On O and later the request built in onCreate is used, so nothing is requested while it is
     * still null; older versions pass the listener directly for the music stream. The grant result
     * is not checked.
     */
    @Suppress("DEPRECATION")
    fun requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { request ->
                audioManager?.requestAudioFocus(request)
            }
        } else {
            audioManager?.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
    }

    fun updatePlaybackState(state: Int) {
        // Scaled to milliseconds and truncated, e.g. 12.3456 becomes 12345.
        val position = (playbackProgress.position * 1000).toLong()
        // Stamping the state with the current elapsed-realtime clock lets controllers extrapolate
        // the position from it and the speed between updates.
        playbackStateBuilder.setState(state, position, playbackProgress.speed, SystemClock.elapsedRealtime())
        mediaSession?.setPlaybackState(playbackStateBuilder.build())
    }

    fun syncPlaybackState() {
        // A null player or any other state leaves the session's last state in place.
        when (player?.state()) {
            AudioPlayer.PlaybackState.Playing -> updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
            AudioPlayer.PlaybackState.Paused -> updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
            AudioPlayer.PlaybackState.Stopped -> updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
            else -> Unit
        }
    }

    override fun onBind(intent: Intent): IBinder {
        // The service treats itself as the player, so the concrete service class has to be an
        // AudioPlayer, or this cast throws ClassCastException.
        player = this as AudioPlayer
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // Initial action mask, the same one updateActions sets when playback is not tafsir-only.
        playbackStateBuilder.setActions(127L)
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Because delayed gain is accepted, a request may be answered as delayed and focus
            // granted later through the listener.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .build()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(noisyReceiver)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val action = intent.action
            // Matches the intent's action against each ControlAction's string, so an unknown
            // action or Main does nothing.
            when (ControlAction.values().firstOrNull { it.actionName == action }) {
                ControlAction.Play -> player?.play()
                ControlAction.Pause -> player?.pause()
                ControlAction.Stop -> player?.stop()
                ControlAction.Backward -> player?.backwardAyah()
                ControlAction.Forward -> player?.forwardAyah()
                // The skip actions use fixed amounts, 15.0 back and 10.0 forward, the same amounts
                // the session callback uses when playback is tafsir-only.
                ControlAction.SkipBackward -> player?.rewind(15.0)
                ControlAction.SkipForward -> player?.fastForward(10.0)
                else -> Unit
            }
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY
    }

    /**
     * index doubles as the PendingIntent request code, which keeps each action's PendingIntent
     * distinct.
     */
    enum class ControlAction(val index: Int) {
        Main(0),
        Play(1),
        Pause(2),
        Stop(3),
        Backward(4),
        Forward(5),
        SkipForward(6),
        SkipBackward(7);

        companion object

        val actionName
            get() = when (this) {
                Main -> "net.cyteria.quran_persian.action.player.MAIN"
                Play -> "net.cyteria.quran_persian.action.player.PLAY"
                Pause -> "net.cyteria.quran_persian.action.player.PAUSE"
                Stop -> "net.cyteria.quran_persian.action.player.STOP"
                Backward -> "net.cyteria.quran_persian.action.player.BACKWARD"
                Forward -> "net.cyteria.quran_persian.action.player.FORWARD"
                SkipForward -> "net.cyteria.quran_persian.action.player.SKIP_FORWARD"
                SkipBackward -> "net.cyteria.quran_persian.action.player.SKIP_BACKWARD"
            }

        /**
         * Main opens MainActivity; every other action starts the AudioPlayer class with its action
         * string, which onStartCommand matches. FLAG_UPDATE_CURRENT reuses an existing
         * PendingIntent with the same request code and updates its extras. FLAG_IMMUTABLE is
         * required when targeting Android 12 or later.
         */
        fun createPendingIntent(context: Context): PendingIntent {
            val intent = when (this) {
                Main -> Intent(context, MainActivity::class.java)
                else -> Intent(context, AudioPlayer::class.java).apply {
                    action = actionName
                }
            }

            return if (this@ControlAction == Main) {
                PendingIntent.getActivity(
                    context,
                    index,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getService(
                    context,
                    index,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
        }

        fun buildNotificationAction(context: Context): NotificationCompat.Action {
            @DrawableRes val icon = when (this) {
                // Main has no icon of its own and reuses the play icon.
                Main, Play -> R.drawable.ic_play_small
                Pause -> R.drawable.ic_pause_small
                Stop -> R.drawable.ic_stop_small
                Backward -> R.drawable.ic_backward_small
                Forward -> R.drawable.ic_forward_samll
                SkipForward -> R.drawable.ic_skip_forward
                SkipBackward -> R.drawable.ic_skip_backward
            }

            // The title is the enum constant's name, e.g. SkipForward.
            val title = this.toString()
            return NotificationCompat.Action.Builder(
                icon,
                title,
                createPendingIntent(context)
            ).build()
        }
    }

    /**
     * Bound clients read the player through this binder, and it returns null until onBind has set
     * it.
     */
    inner class PlayerBinder : Binder() {
        val player get() = this@AudioPlaybackService.player
    }

    inner class NotificationHelper {
        val notificationId = 1001
        val channelId = "quran_persian_media_player"
        val notificationManager =
            App.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        @ColorInt
        var backgroundColor: Int = ContextCompat.getColor(App.appContext, R.color.colorBackground)
        var primaryNotificationBuilder: NotificationCompat.Builder? = null
        var secondaryNotificationBuilder: NotificationCompat.Builder? = null
        var artwork: Bitmap? = null
        var showingNotification = false
        var skipMode = false

        /**
         * Reads the background colour again, so a theme change since the last notification shows.
         */
        fun prepare() {
            backgroundColor = ContextCompat.getColor(App.appContext, R.color.colorBackground)
        }

        /**
         * The new mask reaches the session only at the next updatePlaybackState call, because it
         * is stored in the shared builder.
         */
        fun updateActions() {
            // 127 covers stop, pause, play, rewind, skip and fast forward; 383 also allows seeking.
            val actions = if (player?.isTafsirOnly() == true) 383L else 127L

            playbackStateBuilder.setActions(actions)
        }
    }

    /**
     * Maps media session transport callbacks onto the player, and each callback does nothing while
     * player is null.
     */
    inner class MediaSessionCallback : MediaSessionCompat.Callback() {
        override fun onPlay() {
            player?.play()
        }

        override fun onPause() {
            player?.pause()
        }

        override fun onStop() {
            player?.stop()
        }

        override fun onSeekTo(pos: Long) {
            // Session positions are in milliseconds, e.g. 90000 becomes 90.0.
            player?.seekTafsir(pos.toDouble().div(1000))
        }

        override fun onRewind() {
            // Tafsir-only playback rewinds by 15.0 and fast-forwards by 10.0; other playback moves
            // by 5.0 either way.
            val seekAmount = if (player?.isTafsirOnly() == true) 15.0 else 5.0
            player?.rewind(seekAmount)
        }

        override fun onFastForward() {
            val seekAmount = if (player?.isTafsirOnly() == true) 10.0 else 5.0
            player?.fastForward(seekAmount)
        }

        override fun onSkipToNext() {
            // Next and previous step through ayahs with forwardAyah and backwardAyah.
            player?.forwardAyah()
        }

        override fun onSkipToPrevious() {
            player?.backwardAyah()
        }
    }
}
