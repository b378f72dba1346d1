/*
 * Plays Quran recitations as a media service. It finds the audio segments and per-ayah timings of
 * the current juz and downloads what is missing. It then builds one file player per selected
 * recitation, plus sajdah or silence placeholder players, and steps through ayahs by a playback
 * range and a repeat sequence. start() stops any earlier run, opens the session and notification,
 * then chains timing download, audio download, initializePlayers and playNext; when a queue is
 * pending, its download callback picks the chain up. A finishing player returns through
 * didFinishPlaying to repeatCurrent, playNext and moveToNextAyah, and nextAyah decides whether to
 * wrap or stop. State sits in fields read under lock by small accessors, and progress and
 * now-playing metadata are rebuilt from the segment and offset caches.
 */
package net.cyteria.quran.other

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.audio.AudioAttributes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import app.audio.AppNotifications
import app.audio.AsyncErrorLauncher as OnAudioDownloaded
import app.audio.AsyncPlayerTask as OnPlaybackStarted
import app.audio.AsyncPlayerTask as OnStateChanged
import app.audio.AsyncPlayerTask2 as OnBufferDownloadStarted
import app.audio.AsyncPlayerTask2 as OnTimingDownloadStarted
import app.audio.AsyncProgressTask as OnPlaybackProgress
import app.audio.AsyncStateLauncher as OnBufferDownloaded
import app.audio.AudioFileComparator as SegmentComparator
import app.recitation.Track
import app.recitation.Track as AudioAsset
import app.recitation.AudioSegment
import app.recitation.Timing as AyahTiming
import app.recitation.Recitation
import app.audio.AudioFiles
import app.audio.AudioPlayerListener as AudioPlayerDelegate
import app.audio.ErrorListenerSetter as OnPlaceholderError
import app.audio.FilePlayer as AyahMediaPlayer
import app.audio.PlayAsyncTask as OnAyahIntro
import app.audio.PlayerAsyncAction as OnPlaybackStopped
import app.audio.PlayerErrorAction as PlaybackFailure
import app.audio.PlayerErrorTask as OnPlaybackError
import app.audio.PlayerStartAction as OnPlaceholderCompleted
import app.audio.PlayerStateTask as OnTimingDownloaded
import app.audio.PlayerTrackTask as OnDownloadProgress
import app.audio.getStringFormatted
import app.audio.WakeLockAcquire
import app.audio.WakeLockRelease
import download.DownloadProgress
import java.io.File
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt
import app.quran.Ayah as Verse
import net.cyteria.quran.App
import net.cyteria.quran.store.AudioSegmentLoader
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.ContentManager
import net.cyteria.quran.store.DownloadManager as DownloadEvents
import net.cyteria.quran.store.Result as DownloadResult
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.StopDownloadsTask.INSTANCE as DownloadFinishedEvent
import net.cyteria.quran.store.SuspendDownloadsTask.INSTANCE as DownloadStartedEvent
import net.cyteria.quran.store.TimingStore
import net.cyteria.quran_persian.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import tasks.AudioReadyTask
import timber.log.Timber
import net.cyteria.quran.other.AudioPlaybackService as MediaPlaybackService
import net.cyteria.quran.other.PlaybackListenerAction as NotifyAudioDownloadStarted
import net.cyteria.quran.other.PlaybackRangeAction as NotifyAyahStarted
import net.cyteria.quran.other.PlaybackStateAction as NotifyPlaybackStopped

/**
 * State fields are plain vars. The accessor functions further down read them under lock and return
 * the live objects, so a caller that changes a returned list or map changes this player's own
 * state.
 */
class AudioPlayer : MediaPlaybackService() {

    /**
     * Read through delegate() under lock; nothing in this class assigns it.
     */
    var delegate: AudioPlayerDelegate? = null

    // Periodic progress timer
    var progressTimer: Timer? = null

    // Timer used while only a tafsir is played
    var tafsirTimer: Timer? = null

    // Current ayah playing within range
    var currentAyah: Verse? = null

    // Starting ayah of the current segment
    var startingAyah: Verse? = null

    // Sequences played so far
    var completedSequences: Int = 0

    /**
     * Queue ids returned by ContentManager for the timing, current-ayah audio and look-ahead
     * buffer downloads. Null means no queue of that kind is running, and each finished callback
     * sets its own id back to null before acting.
     */
    var timingDownloadId: Int? = null
    var audioDownloadId: Int? = null
    var bufferDownloadId: Int? = null

    // Current player
    var currentPlayer: AyahMediaPlayer? = null
    /**
     * When this player reports completion, didFinishPlaying only stops it and clears this field;
     * playback does not advance.
     */
    var releasingPlayer: AyahMediaPlayer? = null

    // Service thread
    var serviceLooper: Looper? = null
    /**
     * Replaced in onCreate by a main-looper handler. Download callbacks, timer ticks and the
     * broadcast receiver post onto whichever handler is held when they are created or fire.
     */
    var handler: Handler = Handler()

    // Lock guarding the playback state
    val lock = Any()

    /**
     * Passed as the tag of every download queue this class creates.
     */
    val downloadTag: Int = 1

    val smallFraction = 0.1

    val largeFraction = 0.5

    // Segments of the current range, per recitation
    var rangeSegments: MutableMap<Recitation, List<AudioSegment>> = LinkedHashMap()
    /**
     * Per recitation, the audio offset where the range begins (first timing of its first ayah) and
     * where it ends (first timing of the ayah after it). progress() trims these from the first and
     * last segments, and a missing end entry lets the last segment count in full.
     */
    var rangeStartOffsets: MutableMap<Recitation, Double> = LinkedHashMap()
    var rangeEndOffsets: MutableMap<Recitation, Double> = LinkedHashMap()

    // User selected audio assets
    var audioAssets: List<AudioAsset> = emptyList()

    // User-defined playback range
    var playbackRange: PlaybackRange = PlaybackRange.Quran

    // User-defined playback repeat sequence after a range is played
    var playbackSequence: PlaybackSequence = PlaybackSequence.NoRepeat

    // Sequences to play before finally stopping the playback (0 means no limit)
    var sequenceLimit: Int = 1

    // Current state of player
    var state: PlaybackState = PlaybackState.Stopped

    /**
     * Recitations of the selected assets in selection order, rebuilt by start(). initializePlayers
     * creates players in this order, so it is also the order in which playNext reaches them.
     */
    var recitations: MutableList<Recitation> = ArrayList()

    /**
     * Segment of each ayah per recitation. downloadAudio loads it one juz at a time, and
     * changeAyah clears it when the juz changes.
     */
    var ayahSegments: MutableMap<Verse, MutableMap<Recitation, AudioSegment>> = LinkedHashMap()

    /**
     * Timing lists per recitation and ayah, loaded for the whole current juz by initializePlayers
     * and cleared together with ayahSegments on a juz change.
     */
    var ayahTimings: MutableMap<Recitation, Map<Verse, List<AyahTiming>>> = LinkedHashMap()

    /**
     * The juz's segments per recitation in ayah order. An ayah that shares its segment with the
     * previous one repeats that segment here; progress() removes the repeats with toSet().
     */
    var juzSegments: MutableMap<Recitation, MutableList<AudioSegment>> = LinkedHashMap()

    // Offset inside media players list
    var playerIndex = -1

    // Players of current range
    var players: MutableList<AyahMediaPlayer> = ArrayList()

    // Callback used while downloading timings
    val onTimingDownloadFinished: (DownloadResult) -> Unit = { endResult ->
        timingDownloadId = null
        val e = endResult.error
        if (e != null) {
            // Runs when the timing queue from start() ends. timingDownloadId is already null, so
            // stopTimingDownload inside stopPlayback cancels nothing, and on error no audio
            // download or player setup follows.
            stopPlayback()
            doAsync(task = OnTimingDownloaded(this, PlaybackError.Download(e.toString())))
        } else {
            // Success runs the same chain start() uses when no timing queue is needed. It queues
            // the current ayah's audio or, when nothing has to be fetched, builds the players and
            // plays at once.
            doAsync(task = OnTimingDownloaded(this, null))
            val ia = currentAyah()
            // stopPlayback sets the current ayah to null, and a null ayah cannot be played, so it
            // is reported as an inconsistency.
            if (ia == null) {
                stopPlayback()
                didStopPlayingWithInconsistencyError()
            } else {
                try {
                    // A non-null id means audio must be fetched first; playback then waits for
                    // onAudioDownloadFinished.
                    audioDownloadId = downloadAudio(ia)

                    // Audio has to be downloaded first
                    if (audioDownloadId() != null) {
                        notifyAudioDownloadStarted()
                    } else {
                        // initializePlayers resets playerIndex to -1, so playNext selects the
                        // first player.
                        initializePlayers()
                        playNext()

                        // Look-ahead download failures are swallowed so they cannot stop playback
                        // that has already begun.
                        try {
                            downloadBuffer()
                        } catch (e: Throwable) {
                        }
                    }
                } catch (e: Throwable) {
                    stopPlayback()
                    // PlaybackError values, like any other Error, pass through unchanged. Any
                    // other throwable is wrapped in General with its text.
                    doAsync(task = OnPlaybackError(this, e as? Error ?: PlaybackError.General(e.toString())))
                }
            }
        }
    }

    // Callback used while downloading audio segments
    val onAudioDownloadFinished: (DownloadResult) -> Unit = { endResult ->
        audioDownloadId = null
        DownloadEvents.handler.post(DownloadFinishedEvent)

        val e = endResult.error
        if (e != null) {
            // audioDownloadId was cleared above, so stopAudioDownload inside stopPlayback does not
            // try to cancel the queue that has just ended.
            stopPlayback()
            doAsync(task = OnAudioDownloaded(this, PlaybackError.Download(e.toString())))
        } else {
            doAsync(task = OnAudioDownloaded(this, null))
            // Playback after the audio arrives continues in AudioReadyTask, posted to the main
            // looper; e is null on this branch.
            Handler(Looper.getMainLooper()).post(AudioReadyTask(this, e))
        }
    }

    // Callback used while downloading the next segments
    val onBufferDownloadFinished: (DownloadResult) -> Unit = { endResult ->
        bufferDownloadId = null

        val e = endResult.error
        if (e != null) {
            // A buffer failure is only reported. Unlike the other download callbacks, this one
            // never stops playback.
            doAsync(task = OnBufferDownloaded(this, PlaybackError.Download(e.toString())))
        } else {
            doAsync(task = OnBufferDownloaded(this, null))
        }
    }

    /**
     * Progress callback shared by the timing and current-ayah audio queues; the buffer queue is
     * created without one.
     */
    val onDownloadProgress: (DownloadProgress) -> Unit = { progress ->
        doAsync(task = OnDownloadProgress(this, progress))
    }

    /**
     * When another player announces its start through the local broadcast manager, pause() is
     * posted to handler.
     */
    val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == AppNotifications.otherPlayerStartedNotification) {
                handler.post { pause() }
            }
        }
    }

    init {
        "net.cyteria." + AudioPlayer::class.java.name
        // Registered at construction, before onCreate; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(App.appContext).registerReceiver(notificationReceiver, IntentFilter(AppNotifications.otherPlayerStartedNotification))
    }

    /**
     * Called from each player's completion callback (completed true) and error callback (completed
     * false). A finish from releasingPlayer only stops that player. A completed current player
     * either repeats through repeatCurrent or advances through playNext, and anything else stops
     * playback as inconsistent.
     */
    fun didFinishPlaying(mediaPlayer: AyahMediaPlayer, completed: Boolean) {
        Timber.d("didFinishPlaying")
        val releasing = synchronized(lock) { releasingPlayer }
        if (mediaPlayer == releasing) {
            synchronized(lock) { releasingPlayer }?.stop()
            releasingPlayer = null
        } else {
            val current = currentPlayer()
            if (completed && current != null) {
                // Marks the player as done, so progress() counts its whole segment instead of its
                // position.
                current.finished = true
                // repeatCurrent returns true once it has already restarted this ayah or its group,
                // so nothing more is done here.
                if (!repeatCurrent()) {
                    current.stop()
                    stopTimingTimer()
                    val ia = currentAyah()
                    val asset = current.currentItem
                    // Applies only when the asset has placeholder segments and the list holds at
                    // most the main player. Example: players [main] and a sajdah segment allowed
                    // for this ayah; the rebuild gives [main, sajdah]. Pointing currentPlayer and
                    // playerIndex at index 0 makes the next playNext move to index 1, the
                    // placeholder, instead of replaying the ayah.
                    if (asset != null && ia != null && players().size < 2 && asset.segments.isNotEmpty()) {
                        // Placeholders follow this ayah, so they need their own players
                        if (asset.segments.any { it.isAllowedFor(ia) }) {
                            initializePlayers()
                            currentPlayer = players().getOrNull(0)
                            playerIndex = 0
                        }
                    }
                    playNext()
                }
            } else {
                // An error report (completed false), or a completion with no current player, ends
                // playback with an inconsistency notice.
                stopPlayback()
                didStopPlayingWithInconsistencyError()
            }
        }
    }

    /**
     * Hands the error to an OnPlaybackError task run through doAsync; the playback state is not
     * touched.
     */
    fun reportPlaybackError(error: Error) {
        doAsync(task = OnPlaybackError(this, error))
    }

    fun playbackRange(): PlaybackRange {
        synchronized(lock) {
            return playbackRange
        }
    }

    fun tafsirTimer(): Timer? {
        synchronized(lock) {
            return tafsirTimer
        }
    }

    /**
     * Returns the list object itself; start() clears and refills it through this accessor.
     */
    fun recitations(): MutableList<Recitation> {
        synchronized(lock) {
            return recitations
        }
    }

    fun playbackSequence(): PlaybackSequence {
        synchronized(lock) {
            return playbackSequence
        }
    }

    fun sequenceLimit(): Int {
        synchronized(lock) {
            return sequenceLimit
        }
    }

    fun completedSequences(): Int {
        synchronized(lock) {
            return completedSequences
        }
    }

    /**
     * Returns the live map; downloadAudio rebuilds its contents through this accessor.
     */
    fun juzSegments(): MutableMap<Recitation, MutableList<AudioSegment>> {
        synchronized(lock) {
            return juzSegments
        }
    }

    fun startingAyah(): Verse? {
        synchronized(lock) {
            return startingAyah
        }
    }

    fun state(): PlaybackState {
        synchronized(lock) {
            return state
        }
    }

    fun progressTimer(): Timer? {
        synchronized(lock) {
            return progressTimer
        }
    }

    fun ayahTimings(): MutableMap<Recitation, Map<Verse, List<AyahTiming>>> {
        synchronized(lock) {
            return ayahTimings
        }
    }

    /**
     * Groups the consecutive ayahs around ia that play from the same segment with matching timing
     * lists, so they play as one stretch. The backward scan prepends matching previous ayahs. The
     * forward scan appends matching next ayahs and takes the first timing of the first
     * non-matching ayah in the same segment as endOffset. Example: ia 5 matches 6, and 7 differs
     * but shares the segment, giving ayahs [5, 6] with 7's first value as end.
     */
    fun ayahRange(ia: Verse, audioType: Recitation): AyahRange {
        val asms = mutableListOf(ia)

        var newAyah = ia.next
        var prevAyah = ia.previous

        val initialOffset = ayahSegments()[ia]?.get(audioType)
        val initialAyahTiming = ayahTimings()[audioType]?.get(ia)

        // Without a segment, or without a non-empty timing list for ia, no grouping is tried, and
        // the range is ia alone with no end offset.
        if (initialOffset != null && initialAyahTiming != null && initialAyahTiming.isNotEmpty()) {
            // Downward
            while (prevAyah != null) {
                val offset = ayahSegments()[prevAyah]?.get(audioType)
                val prevAyahTiming = ayahTimings()[audioType]?.get(prevAyah)

                // A change of segment, missing timings or differing timings ends the backward
                // scan.
                if (offset == null || initialOffset != offset || prevAyahTiming == null) {
                    break
                }

                // Two ayahs match when their timing lists have the same length and equal speed
                // values pair by pair. zip stops at the shorter list, which is why the sizes are
                // compared first.
                val merge = initialAyahTiming.size == prevAyahTiming.size &&
                    initialAyahTiming.zip(prevAyahTiming).all { it.first.speed == it.second.speed }

                if (merge) {
                    asms.add(0, prevAyah)
                } else {
                    break
                }

                prevAyah = prevAyah.previous
            }

            // Upward
            var audioOffset = Double.MAX_VALUE
            // Unlike the backward scan, a forward ayah with an empty timing list also ends the
            // scan, because lastOrNull returns null. Leaving through any of these breaks keeps
            // audioOffset at Double.MAX_VALUE.
            while (true) {
                val ayah = newAyah ?: break
                val offset = ayahSegments()[ayah]?.get(audioType)
                val newAyahTiming = ayahTimings()[audioType]?.get(ayah)
                val lastNewAyahTiming = newAyahTiming?.lastOrNull()

                if (offset == null || initialOffset != offset || newAyahTiming == null || lastNewAyahTiming == null) {
                    break
                }

                val merge = initialAyahTiming.size == newAyahTiming.size &&
                    initialAyahTiming.zip(newAyahTiming).all { it.first.speed == it.second.speed }

                // The forward scan stops at the first ayah that does not match. That ayah's first
                // timing becomes the end offset of the group, so playback stops where the next,
                // separately played ayah's audio begins.
                if (merge) {
                    asms.add(ayah)
                    newAyah = ayah.next
                    continue
                }

                audioOffset = newAyahTiming.first().speed - 0.0
                break
            }

            return AyahRange(asms, audioOffset)
        }

        return AyahRange(asms, Double.MAX_VALUE)
    }

    /**
     * Handles the repeats of a finished player. lastCode is its play counter: each finish adds
     * one, and the ayah replays until the counter reaches the asset's count, where count 0 means
     * no limit. Example with count 3: finishes raise it to 1 and 2 (replay), then 3 (return false
     * and move on), so it plays three times. Returns true when it has restarted something.
     */
    fun repeatCurrent(): Boolean {
        val mediaPlayer = currentPlayer()
        val prevInFlatList = mediaPlayer?.currentItem
        val prevId = mediaPlayer?.lastCode
        val audioType = mediaPlayer?.currentPart?.recitation
        // A player without asset, counter or recitation cannot repeat; returning false lets
        // didFinishPlaying advance.
        if (mediaPlayer == null || prevInFlatList == null || prevId == null || audioType == null) {
            return false
        }

        val counter = prevId + 1
        mediaPlayer.lastCode = counter
        Timber.d("Increment repeatCounter")

        if (counter >= prevInFlatList.count && prevInFlatList.count != 0) {
            return false
        }

        // With several players (recitations or placeholders), a repeat has to replay them in
        // order, not only the one that just finished.
        val sameAssetPlayers = players()
        if (sameAssetPlayers.size > 1) {
            val flatIndex = synchronized(lock) {
                playerIndex
            }
            // Reads the player at playerIndex; a missing player counts as Int.MAX_VALUE.
            val firstPlayerWithDifferentAsset = sameAssetPlayers.getOrNull(flatIndex)
            val repeatCount = firstPlayerWithDifferentAsset?.currentItem?.count ?: Int.MAX_VALUE
            // A matching count replays the group. The finished player stops; if it is the last
            // player with that count, the players are rebuilt, get the shared counter and are
            // sought to their first timing, so playNext starts again from index 0. Otherwise
            // playNext moves to the next player of this round.
            if (repeatCount == prevInFlatList.count) {
                mediaPlayer.stop()
                stopTimingTimer()
                val lastPlayerWithSameAsset = sameAssetPlayers.findLast {
                    it.currentItem?.count == prevInFlatList.count
                }
                if (lastPlayerWithSameAsset?.currentItem == prevInFlatList) {
                    try {
                        initializePlayers()
                    } catch (e: Throwable) {
                    }
                    players().forEach {
                        it.lastCode = counter
                    }
                    players().forEach {
                        it.seekTo(it.items[0].speed)
                    }
                }
                playNext()
                return true
            }
        }

        // Single-player repeat: rewind to the ayah's first timing, play again and report the
        // 1-based play number, where counter 1 means the second play.
        mediaPlayer.seekTo(mediaPlayer.items[0].speed)
        mediaPlayer.play()

        notifyAyahStarted(counter + 1, mediaPlayer.queue, audioType)
        updateNowPlayingInfo()
        return true
    }

    /**
     * Builds the players for the current ayah. Each selected recitation with a segment, an asset
     * and timings gets one, followed by its allowed placeholder players, all positioned at their
     * start for playNext to start in list order. It also fills the juz timing cache and, once per
     * range, the sorted range segments and start and end offsets used by progress(). Throws
     * InconsistentState with no current ayah, and General when a segment file cannot be found.
     */
    fun initializePlayers() {
        Timber.d("initialize players")

        val ia = currentAyah() ?: throw PlaybackError.InconsistentState

        // Clear previous players
        players().clear()
        // playNext adds one before indexing, so -1 makes the next call pick index 0.
        playerIndex = -1

        // Cache timings
        if (ayahTimings().isEmpty()) {
            // Loads timings for every ayah of the current juz at once. changeAyah empties this
            // cache on a juz change, which brings the code back here.
            val files = ia.juz!!.ayahs
            ayahTimings = LinkedHashMap(TimingStore.loadTimings(files, recitations()))
        }

        // Cache the segments and offsets of the whole range
        if (rangeSegments.isEmpty()) {
            // Range data comes from startingAyah, not the current ayah, so it covers the whole
            // user range. The Quran range, or a missing starting ayah, leaves it empty, and
            // progress() then falls back to the juz segments.
            val ayahs = startingAyah()
            if (playbackRange() != PlaybackRange.Quran && ayahs != null) {
                val ayas = playbackRange().ayahs(ayahs).toMutableList()
                val firstAyah = ayas.firstOrNull()!!
                val lastAyah = ayas.lastOrNull()!!

                // Add the ayah after the range
                val afterRange = lastAyah.next
                // The ayah just past the range is queried too, because its first timing marks
                // where the range's audio ends inside the last segment.
                if (afterRange != null) {
                    ayas.add(afterRange)
                }

                val allFilesWithTiming = LinkedHashMap(AudioSegmentLoader.queryAudioSegments(ayas, recitations()))
                for ((audioType, timings) in TimingStore.loadTimings(ayas, recitations())) {
                    // A range that starts mid-segment leaves out the audio before its first ayah's
                    // first timing; with no timing the offset is 0.0.
                    rangeStartOffsets[audioType] = timings[firstAyah]?.firstOrNull()?.speed ?: 0.0

                    // An end offset is kept only when the following ayah has a first timing;
                    // otherwise the last segment counts to its end.
                    if (afterRange != null) {
                        val endOffset = timings[afterRange]?.firstOrNull()?.speed
                        if (endOffset != null) {
                            rangeEndOffsets[audioType] = endOffset
                        } else {
                            rangeEndOffsets.remove(audioType)
                        }
                    }

                    if (afterRange == null) {
                        rangeEndOffsets.remove(audioType)
                        continue
                    }

                    // If the ayah after the range lies in another segment, the range ends at the
                    // last segment's end. Its end offset is dropped, and so is that ayah's
                    // segment, so it is not counted among the range segments.
                    if (allFilesWithTiming[lastAyah]?.get(audioType) != allFilesWithTiming[afterRange]?.get(audioType)) {
                        rangeEndOffsets.remove(audioType)
                        allFilesWithTiming[afterRange]?.remove(audioType)
                    }
                }

                // Collect unique segments per recitation
                val uniqueAudioAsset = LinkedHashMap<Recitation, MutableSet<AudioSegment>>()
                // A LinkedHashSet per recitation folds ayahs that share a segment into one entry.
                for (audioToFileLookup in allFilesWithTiming.values) {
                    for ((audioType, file) in audioToFileLookup) {
                        if (uniqueAudioAsset[audioType] == null) {
                            uniqueAudioAsset[audioType] = LinkedHashSet()
                        }

                        uniqueAudioAsset[audioType]?.add(file)
                    }
                }

                // Convert to sorted lists
                val sortedSegments = LinkedHashMap<Recitation, List<AudioSegment>>()
                for (entry in uniqueAudioAsset.entries) {
                    // Sorted with SegmentComparator; progress() treats the first and last entries
                    // as the range's header and footer segments.
                    sortedSegments[entry.key] = uniqueAudioAsset[entry.key]?.sortedWith(SegmentComparator())!!
                }
                rangeSegments = sortedSegments
            } else {
                rangeSegments.clear()
            }
        }

        for (audioType in recitations()) {
            // Each recitation is checked on its own. One that lacks a segment, asset or timings is
            // skipped with a warning, and the others still get players.
            val file = ayahSegments()[ia]?.get(audioType)
            val playbackTrack = audioAssets().find { it.recitation == audioType }
            val timings = ayahTimings()[audioType]?.get(ia)

            if (file == null || playbackTrack == null || timings == null || timings.isEmpty()) {
                Timber.w("skip $audioType")
                continue
            }

            val range = ayahRange(ia, audioType)
            val offset = range.endOffset

            // When downloads are not kept permanently, the file may sit in the cache directory, so
            // that location is tried second.
            val checkTemporary = !keepsDownloads()

            // The folder name is the recitation id zero-padded to nine digits, so id 42 gives
            // "000000042". Locale.ROOT keeps the digits ASCII whatever the device locale.
            val filename = "%09d".format(Locale.ROOT, file.recitation.id)
            val fileFolder = File(File(AudioFiles.AppDataDirs.appDataDir, "Audio"), filename)
            var ayahFile: File? = File(fileFolder, AudioFiles.audioFileName(file))
            if (!ayahFile!!.exists()) {
                if (checkTemporary) {
                    val mirrorFilename = "%09d".format(Locale.ROOT, file.recitation.id)
                    val mirrorFileFolder = File(File(AudioFiles.AppCacheDirs.appCacheDir, "Audio"), mirrorFilename)
                    ayahFile = File(mirrorFileFolder, AudioFiles.audioFileName(file))
                    if (!ayahFile.exists()) {
                        ayahFile = null
                    }
                } else {
                    ayahFile = null
                }
            }

            // The message mentions the cache location only when that location was searched.
            if (ayahFile == null) {
                val reason = "Could not find file of $file"
                throw PlaybackError.General(if (!keepsDownloads()) "$reason. Also check temporary location." else reason)
            }

            val mediaPlayer = AyahMediaPlayer(ayahFile)
            // Music content with media usage. The false flag keeps the player from handling audio
            // focus; this class requests and abandons focus itself in startSession, resume and
            // stopSession.
            val param = AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build()
            mediaPlayer.player.setAudioAttributes(param, false)

            App.appContext
            players().add(mediaPlayer)

            // Completion and error both go to didFinishPlaying, with completed set to true and
            // false respectively.
            mediaPlayer.onCompletion = {
                didFinishPlaying(mediaPlayer, true)
            }
            mediaPlayer.onError = { mp, what, extra ->
                Timber.e("setOnErrorListener $what, $extra")
                didFinishPlaying(mp, false)
                true
            }

            // Speed and volume come from the selected asset, so a change made by setSpeed reaches
            // players built after it.
            mediaPlayer.setPlaybackSpeed(playbackTrack.speed.toFloat())
            mediaPlayer.setVolume(playbackTrack.volume.toFloat())

            mediaPlayer.player.prepare()
            mediaPlayer.setCurrentPart(file)

            mediaPlayer.currentItem = playbackTrack
            mediaPlayer.items = timings
            // lastDuration gets the group's end offset (Double.MAX_VALUE when none) and queue the
            // ayahs this player covers; lastCode 0 starts the repeat counter.
            mediaPlayer.lastDuration = offset
            mediaPlayer.queue = range.ayahs
            mediaPlayer.lastCode = 0

            // A surah's first ayah does not seek. It is flagged muted when its audio starts after
            // 0, and playNext then sends OnAyahIntro instead of the ayah-started notice. Every
            // other ayah seeks to its first timing.
            if (ia.numberInSurah == 1) {
                if (timings[0].speed > 0.0) {
                    mediaPlayer.muted = true
                }
            } else {
                mediaPlayer.seekTo(timings[0].speed)
            }

            // Players for the placeholders (sajdah, silence) that follow this ayah
            val nextAssetItem = mediaPlayer.currentItem
            // Placeholders attach to the group's first ayah, or to the current ayah when the queue
            // is empty.
            val nextAyah = mediaPlayer.queue.firstOrNull() ?: currentAyah()
            val nextOffset = mediaPlayer.currentPart
            if (nextAssetItem != null && nextAyah != null && nextOffset != null) {
                val trackTimings = mediaPlayer.items
                // Each segment the asset defines is checked with isAllowedFor. Only allowed ones
                // get a player, appended right after their main player, so with two recitations
                // the list reads main A, placeholders A, main B, placeholders B.
                for (placeholder in nextAssetItem.segments) {
                    if (!placeholder.isAllowedFor(nextAyah)) {
                        continue
                    }

                    // The placeholder has one timing: startMs, endMs and wordIndex of the ayah's
                    // first timing, with 0.0 as the fourth value.
                    val a = listOf(
                        AyahTiming(
                            trackTimings.firstOrNull()!!.startMs,
                            trackTimings.firstOrNull()!!.endMs,
                            trackTimings.firstOrNull()!!.wordIndex,
                            0.0
                        )
                    )

                    val isSilence = placeholder is Track.Segment.Silence
                    // Sajdah plays once (count 1); silence takes the ayah asset's count, so it
                    // repeats together with the ayah.
                    val asset = AudioAsset(
                        nextAssetItem.recitation,
                        if (!isSilence) 1 else nextAssetItem.count,
                        nextAssetItem.speed,
                        nextAssetItem.volume
                    )

                    val soundName = when (placeholder) {
                        Track.Segment.Verse -> "sajdah"
                        is Track.Segment.Silence -> "silence"
                    }
                    // The sound comes from a bundled asset path named after the placeholder kind.
                    val placeholderPlayer = AyahMediaPlayer(File("asset:///audio/$soundName.mp3"))
                    placeholderPlayer.linkedPlayer = mediaPlayer

                    if (players().indexOf(mediaPlayer) > -1) {
                        players().add(placeholderPlayer)
                    }

                    placeholderPlayer.onCompletion = OnPlaceholderCompleted(this, placeholderPlayer)
                    placeholderPlayer.onError = OnPlaceholderError(this)

                    placeholderPlayer.setVolume(asset.volume.toFloat())
                    placeholderPlayer.setPlaybackSpeed(asset.speed.toFloat())

                    // The silence span is the group's end offset (or the whole segment's duration
                    // when there is none) minus the group's first timing. lastDuration keeps this
                    // unscaled value.
                    if (isSilence) {
                        var totalOffset = (if (offset == Double.MAX_VALUE) nextOffset.duration else offset) - trackTimings[0].speed
                        placeholderPlayer.lastDuration = totalOffset
                        val duration = nextAssetItem.speed

                        val ratio: Double
                        if (isSilence) {
                            val silence = placeholder as Track.Segment.Silence
                            // Scales the span by pause mode and divides it by the asset's speed
                            // value: One halves it, Two takes two thirds, Three keeps it, Four
                            // doubles it. Seconds uses its count directly as the ratio, and any
                            // other mode gives 0.0.
                            ratio = when (val mode = silence.duration) {
                                Track.Segment.PauseDuration.Three -> {
                                    totalOffset / duration
                                }
                                Track.Segment.PauseDuration.One -> {
                                    totalOffset /= 2
                                    totalOffset / duration
                                }
                                Track.Segment.PauseDuration.Two -> {
                                    totalOffset *= 2.0
                                    totalOffset /= 3
                                    totalOffset / duration
                                }
                                Track.Segment.PauseDuration.Four -> {
                                    totalOffset *= 2.0
                                    totalOffset / duration
                                }
                                is Track.Segment.PauseDuration.Seconds -> {
                                    mode.count.toDouble()
                                }
                                else -> 0.0
                            }
                        } else {
                            ratio = placeholder.duration()
                        }

                        // Sets the asset's speed to placeholder.duration() / ratio. Example: span
                        // 6.0, asset speed 1.0, mode One gives ratio 3.0; a duration() of 1.5 then
                        // gives speed 0.5.
                        asset.speed = 1.0 / (1.0 / placeholder.duration() * ratio)
                    }

                    // Shares the main player's segment part and ayah queue, so title and progress
                    // treat the placeholder as part of the same ayah group.
                    placeholderPlayer.player.prepare()
                    placeholderPlayer.setCurrentPart(nextOffset)

                    placeholderPlayer.currentItem = asset
                    placeholderPlayer.sessionType = placeholder
                    placeholderPlayer.items = a
                    placeholderPlayer.queue = mediaPlayer.queue
                    placeholderPlayer.lastCode = 0
                }
            }
        }

        // Align all players with the one covering most ayahs
        val same = players().maxByOrNull {
            it.queue.size
        }

        // When players cover groups of different sizes, every player, placeholders included,
        // switches to the longest group. Its end offset is recomputed from that group's last ayah,
        // and its timings and position move to the group's first ayah when its recitation has
        // timings there. Example: A groups [5, 6] and B only [5], so B also gets [5, 6] with the
        // end of ayahRange(6, B).
        if (same != null && players().size > 1 && same.queue.size > 1) {
            for (track in players()) {
                val ayahs = same.queue
                track.queue = ayahs
                val audioType = track.currentItem!!.recitation
                track.lastDuration = ayahRange(ayahs.lastOrNull()!!, audioType).endOffset

                val timings = ayahTimings()[audioType]?.get(ayahs.firstOrNull()!!)
                if (timings != null) {
                    track.items = timings
                    track.seekTo(timings[0].speed)
                }
            }
        }
    }

    /**
     * True only for exactly one selected recitation of kind Tafsir. progress, skip, the timers and
     * nextAyah treat that case as one long track.
     */
    fun isTafsirOnly(): Boolean {
        val audioTypes = recitations()
        return audioTypes.size == 1 && audioTypes[0].kind == Recitation.Kind.Tafsir
    }

    /**
     * Moves to the ayah chosen by nextAyah (forward when includePrevious is true) and repeats the
     * download, initializePlayers and playNext chain for it; a null next ayah stops playback. User
     * skips pass allowHoopsInGoingForward, which in the single-ayah range moves the starting ayah
     * to the neighbour so the range follows the user.
     */
    fun moveToNextAyah(includePrevious: Boolean, allowHoopsInGoingForward: Boolean) {
        val ia = currentAyah()
        if (ia == null) {
            stopPlayback()
            didStopPlayingWithInconsistencyError()
            return
        }

        val nextInFlatList = nextAyah(ia, includePrevious, true)
        // Going forward to an id not above the current one means the sequence wrapped, which
        // counts as one completed sequence. Example: Ahead in a seven-ayah surah with repeats
        // left; from ayah 7, nextAyah returns ayah 1.
        if (nextInFlatList != null && nextInFlatList.id <= ia.id && includePrevious) {
            completedSequences = completedSequences() + 1
        }
        // nextAyah runs again and sees the updated completedSequences in its limit check. Example:
        // limit 1 and count 0. The first call wraps and the count becomes 1, so this call may no
        // longer wrap; it returns the in-range neighbour or null, and null stops playback below.
        changeAyah(nextAyah(ia, includePrevious, true))

        // Only for a user skip in the single-ayah range. There the forceFlat call above returns
        // null, because no other ayah passes the Ayah range check.
        if (allowHoopsInGoingForward && playbackRange() == PlaybackRange.Ayah) {
            var tempMediaFiles: Map<Verse, MutableMap<Recitation, AudioSegment>>? = null
            try {
                val realFiles = ia.juz!!.ayahs
                // changeAyah(null) above emptied ayahSegments, so the juz segments are loaded
                // again for the neighbour lookup; a load failure is ignored.
                tempMediaFiles = AudioSegmentLoader.queryAudioSegments(realFiles, recitations())
            } catch (e: Throwable) {
            }

            if (ayahSegments().isEmpty() && tempMediaFiles != null) {
                ayahSegments = LinkedHashMap(tempMediaFiles)
            }

            changeAyah(nextAyah(ia, includePrevious, false))
            // The new ayah becomes the range anchor, and the cached range segments built from the
            // old anchor are dropped.
            startingAyah = currentAyah()

            rangeSegments.clear()
        }

        // Leaving the current repeat block, when contains() is false from ia to the new ayah,
        // restarts the completed-sequence count.
        if (!playbackSequence().contains(ia, currentAyah(), playbackRange(), startingAyah())) {
            completedSequences = 0
        }

        val ia1 = currentAyah()
        if (ia1 != null) {
            try {
                audioDownloadId = downloadAudio(ia1)

                // Audio has to be downloaded first
                if (audioDownloadId() != null) {
                    // Returns early: the audio callback carries playback on, so the buffer
                    // download is not started here.
                    notifyAudioDownloadStarted()
                    return
                }

                initializePlayers()
                playNext()
            } catch (e: Throwable) {
                stopPlayback()
                doAsync(task = OnPlaybackError(this, e as? Error ?: PlaybackError.General(e.toString())))
                return
            }

            try {
                downloadBuffer()
            } catch (e: Throwable) {
            }
        } else {
            // No next ayah means the range and its repeats are used up, so playback stops.
            stopPlayback()
        }
    }

    /**
     * Picks the ayah after ia. f chooses the direction (forward when true), and forceFlat applies
     * the range rules strictly. It takes the raw neighbour and keeps it only inside the playback
     * range, wrapping to the sequence's first ayah while repeats remain. It then skips ayahs that
     * share ia's segment and start, so one stretch does not play twice. Returns null when playback
     * should end.
     */
    fun nextAyah(ia: Verse, f: Boolean, forceFlat: Boolean): Verse? {
        var nextInNestedList: Verse?
        if (f) {
            if (forceFlat) {
                nextInNestedList = ia.next
                // sequenceLimit 0 means unlimited. Otherwise, once the neighbour leaves the repeat
                // block, the jump back to the block's first ayah is allowed while fewer sequences
                // than the limit are done.
                if (!playbackSequence().contains(ia, nextInNestedList, playbackRange(), startingAyah()) &&
                    (completedSequences() < sequenceLimit() || sequenceLimit() == 0)
                ) {
                    val firstInSequence = playbackSequence().firstAyah(ia, startingAyah())
                    if (firstInSequence != null) {
                        nextInNestedList = firstInSequence
                    }
                }
            } else {
                nextInNestedList = ia.next
            }
        } else {
            nextInNestedList = ia.previous
        }

        val range = playbackRange()
        val landingAyah = startingAyah()
        val next = nextInNestedList
        // Range check on the candidate: group ranges compare the hizb, page, juz or surah id,
        // Quran always matches and Ayah never does.
        val match = when (range) {
            PlaybackRange.Quran -> true
            PlaybackRange.Hizb -> next != null && ia.hizbId == next.hizbId
            PlaybackRange.Page -> next != null && ia.pageId == next.pageId
            PlaybackRange.Juz -> next != null && ia.juzId == next.juzId
            PlaybackRange.Surah -> next != null && ia.surahId == next.surahId
            is PlaybackRange.MultiAyah -> {
                val landingIndex = landingAyah?.id
                val nextIndex = next?.id
                if (landingIndex == null || nextIndex == null) {
                    false
                } else if (f) {
                    nextIndex < landingIndex + range.count
                } else {
                    nextIndex >= landingIndex
                }
            }
            is PlaybackRange.ToAyah -> {
                // ToAyah lets forward moves go up to the target ayah's id and backward moves down
                // to the starting ayah's id.
                if (f) {
                    val finalAyah = range.toAyah.id
                    val nextIndex = next?.id
                    nextIndex != null && nextIndex <= finalAyah
                } else {
                    val landingIndex = landingAyah?.id
                    val nextIndex = next?.id
                    landingIndex != null && nextIndex != null && nextIndex >= landingIndex
                }
            }
            PlaybackRange.Ayah -> false
        }
        val inRange = if (match) nextInNestedList else null

        var nextInFlatList = nextInNestedList
        // With the Ayah range and no forceFlat, the raw neighbour is returned unchecked. This is
        // how moveToNextAyah's skip path and downloadBuffer reach past the single ayah.
        if (playbackRange() != PlaybackRange.Ayah || forceFlat) {
            nextInFlatList = inRange
        }

        // Range used up with repeats left: wrap to the sequence's first ayah. NoRepeat's firstAyah
        // is null, which ends playback.
        if (nextInFlatList == null && playbackRange() != PlaybackRange.Ayah &&
            (completedSequences() < sequenceLimit() || sequenceLimit() == 0)
        ) {
            nextInFlatList = playbackSequence().firstAyah(ia, startingAyah())
        }

        val result = nextInFlatList

        // A tafsir segment may span several ayahs
        if (isTafsirOnly() && result != null) {
            // A tafsir segment that covers several ayahs is played once, so the search recurses
            // past every ayah in the same segment.
            val audioType = recitations()[0]

            val iaFile = ayahSegments()[ia]?.get(audioType)
            val nextIaFile = ayahSegments()[result]?.get(audioType)

            if (iaFile != null && nextIaFile != null && iaFile == nextIaFile) {
                return nextAyah(result, f, forceFlat)
            }
        }

        // Skip ayahs that share the same segment and start time
        if (!isTafsirOnly()) {
            // For other recitations, an ayah is skipped when, for any recitation, it shares ia's
            // segment and first timing and lies in the direction of travel. The search then
            // recurses from that ayah.
            for (audioType in recitations()) {
                val ayahTiming = ayahTimings()[audioType]?.get(ia)
                val nextAyahTiming = result?.let { ayahTimings()[audioType]?.get(it) }

                if (result != null && ayahTiming != null && nextAyahTiming != null) {
                    val start = ayahTiming.firstOrNull()?.speed
                    val nextStart = nextAyahTiming.firstOrNull()?.speed
                    if (start == nextStart &&
                        (f && result.id > ia.id || !f && result.id < ia.id)
                    ) {
                        val iaFile = ayahSegments()[ia]?.get(audioType)
                        val nextIaFile = ayahSegments()[result]?.get(audioType)

                        if (iaFile != null && nextIaFile != null && iaFile == nextIaFile) {
                            return nextAyah(result, f, forceFlat)
                        }
                    }
                }
            }
        }

        return result
    }

    /**
     * Adds up played and total time over the current range's segments for each non-idle player.
     * Tafsir-only returns the playing part's position and duration directly. Otherwise each
     * segment counts its duration minus the audio before the range start (first segment) and after
     * the range end (last segment). Earlier segments count in full; the playing one counts its
     * position until it is finished.
     */
    fun progress(): PlaybackProgress {
        var played = 0.0
        var total = 0.0

        for (track in players()) {
            val asset = track.currentItem
            val player = track.currentPart

            if (asset == null || player == null || track.isIdle()) {
                continue
            }

            if (isTafsirOnly()) {
                return PlaybackProgress(track.position, player.duration)
            }

            // files is the rangeSegments map itself, so writing juz segments into it also fills
            // rangeSegments for later calls. For the Quran range the offsets are reset on every
            // call, and toSet() drops repeats of a segment shared by neighbouring ayahs.
            val files = rangeSegments
            if (playbackRange() == PlaybackRange.Quran || files.isEmpty()) {
                for ((audioType, segments) in juzSegments().entries) {
                    files[audioType] = segments.toSet().toList()
                    rangeStartOffsets[audioType] = 0.0
                    rangeEndOffsets.remove(audioType)
                }
            }

            val fileList = files[asset.recitation] ?: continue

            val offsetStart = rangeStartOffsets[asset.recitation] ?: 0.0
            // -1.0 marks a missing end offset, which leaves the last segment its full duration.
            val offsetEnd = rangeEndOffsets[asset.recitation] ?: -1.0
            // Segments are identified and ordered by their bitrate value against the playing
            // part's. Example: durations 100, 100, 100 with bitrates 1, 2, 3, start 10, end 40,
            // and bitrate 2 playing at position 30, not finished. Total is 90 + 100 + 40 = 230,
            // and played is 90 + 30 = 120.
            for (file in fileList) {
                var progress = file.duration

                // Remove header from progress
                if (file.bitrate == fileList.firstOrNull()!!.bitrate) {
                    progress -= offsetStart
                }

                // Remove footer from progress
                if (file.bitrate == fileList.lastOrNull()!!.bitrate) {
                    val actualOffset = if (offsetEnd == -1.0) file.duration else offsetEnd
                    progress -= file.duration - actualOffset
                }

                total += progress

                // Later segments add nothing to played time. A finished playing segment falls
                // through and counts in full.
                if (file.bitrate >= player.bitrate) {
                    if (file.bitrate != player.bitrate) {
                        continue
                    }
                    if (!track.finished) {
                        played += track.position

                        if (player.bitrate == fileList.firstOrNull()!!.bitrate) {
                            played -= offsetStart
                        }
                        continue
                    }
                }
                played += progress
            }
        }

        return PlaybackProgress(played, total)
    }

    /**
     * Builds the now-playing title from the current ayah's surah name. A group of several ayahs
     * shows its first and last ayah numbers, and a single ayah its own number. short picks the
     * formats that also carry the juz number, which is 0 when the ayah has no juz. Returns an
     * empty string without an ayah or surah name.
     */
    fun title(short: Boolean): String {
        val pm = currentAyah()
        val name = pm?.surah?.name
        return if (pm != null && name != null) {
            val ayahNumber = pm.numberInSurah
            val juzNumber = pm.juz?.number ?: 0
            val flatCount = currentAyahs()?.size ?: 0
            if (flatCount > 1) {
                val firstNumber = currentAyahs()!!.firstOrNull()!!.numberInSurah
                val lastNumber = currentAyahs()!!.lastOrNull()!!.numberInSurah
                if (short)
                    getStringFormatted(
                        R.string.NowPlayingInfo_Title_Multi,
                        name,
                        firstNumber,
                        lastNumber,
                        juzNumber
                    )
                else
                    getStringFormatted(
                        R.string.NowPlayingInfo_Title_MultiSimple,
                        name,
                        firstNumber,
                        lastNumber
                    )
            } else {
                if (short)
                    getStringFormatted(
                        R.string.NowPlayingInfo_Title_General,
                        name,
                        ayahNumber,
                        juzNumber
                    )
                else
                    getStringFormatted(
                        R.string.NowPlayingInfo_Title_Single,
                        name,
                        ayahNumber
                    )
            }
        } else {
            ""
        }
    }

    /**
     * Entry point for the session controls and the other-player broadcast; it does nothing unless
     * the state is Playing.
     */
    fun pause() {
        Timber.v("pause")
        pauseInternal()
    }

    fun pauseInternal() {
        val player = currentPlayer()
        if (player != null && state() == PlaybackState.Playing) {
            // playWhenReady false pauses the player where it is; a running fade is stopped and its
            // timer dropped.
            player.player.playWhenReady = false

            if (player.fadeTimer != null) {
                player.stopFade()
                player.fadeTimer = null
            }

            changeState(PlaybackState.Paused)
            // Stopping the timers halts progress ticks while paused; resume starts them again.
            stopTimingTimer()
            updateNowPlayingInfo()
        }
    }

    /**
     * Goes to resume(), which may restart from the current ayah when the players no longer match
     * the selected assets.
     */
    fun play() {
        Timber.v("play")
        resume()
    }

    /** A new speed for every track of this playback, the one playing included. */
    fun setSpeed(speed: Double) {
        // Writes into the asset objects of audioAssets, so initializePlayers later reads the new
        // value through playbackTrack.speed.
        synchronized(lock) { audioAssets.forEach { it.speed = speed } }
        currentPlayer()?.setPlaybackSpeed(speed.toFloat())
    }

    /**
     * Plays the given assets from startingAyah, replacing any running playback. An empty list
     * throws General before any state changes, and any later failure stops playback and rethrows.
     * The chain opens the session, queues timings, queues audio, then builds the players and
     * plays; each queued step waits for its callback. The look-ahead buffer is queued last.
     */
    fun start(audioAssets: List<AudioAsset>, startingAyah: Verse) {
        if (audioAssets.isEmpty()) {
            throw PlaybackError.General("Could not start playing with an empty list of AudioAssets")
        }

        try {
            stopPlayback()

            // Set before any download, so togglePlayPause during a pending download calls
            // pauseInternal, which does nothing without a current player.
            changeState(PlaybackState.Playing)

            // Range segments are keyed per recitation and built from the starting ayah, so they
            // are dropped when the asset selection or the starting ayah changes.
            if (audioAssets != this.audioAssets || startingAyah != this.startingAyah) {
                rangeSegments.clear()
            }

            this.audioAssets = audioAssets
            this.startingAyah = startingAyah

            // Starting resets the repeat count. stopPlayback has just set the ayah to null, so
            // when the starting ayah has a juz, this changeAyah empties the timing and segment
            // caches.
            completedSequences = 0
            changeAyah(startingAyah)

            // Reset and update required recitations
            recitations().clear()
            // recitations() returns the live list, so clearing and refilling it changes this
            // player's recitations, in asset order.
            for (asset in audioAssets) {
                recitations().add(asset.recitation)
            }

            startSession()

            // Download timings
            val audioTypes = recitations()
            // Cancels the earlier timing queue, if any, before the next one is created.
            stopTimingDownload()
            val cb1 = ContentManager.ProgressCallback(handler, onDownloadProgress)
            val cb2 = ContentManager.ResultCallback(handler, onTimingDownloadFinished)
            timingDownloadId = ContentManager.createTimingQueue(
                audioTypes,
                true,
                false,
                downloadTag,
                cb1,
                cb2
            )

            // Read back under lock. A non-null id means timings are still downloading, so setup
            // goes on in onTimingDownloadFinished.
            val timingId = synchronized(lock) { timingDownloadId }
            if (timingId != null) {
                DownloadEvents.handler.post(DownloadStartedEvent)
                doAsync(task = OnTimingDownloadStarted(this))
                return
            }

            // The same audio step as in the timing callback, taken when no timing queue was
            // needed.
            audioDownloadId = downloadAudio(startingAyah)

            // Audio has to be downloaded first
            if (audioDownloadId() != null) {
                DownloadEvents.handler.post(DownloadStartedEvent)
                notifyAudioDownloadStarted()
                return
            }

            initializePlayers()
            playNext()
        } catch (e: Throwable) {
            stopPlayback()
            throw e
        }

        // The early returns skip this; onTimingDownloadFinished queues the buffer itself when no
        // audio download is needed.
        try {
            downloadBuffer()
        } catch (e: Throwable) {
        }
    }

    /**
     * Compares the selected recitations with those of the active players. Example: selected [A, B]
     * but active [A], or no active players at all, restarts from the current ayah through start().
     * Otherwise a Paused player plays again, with timers, info and audio focus refreshed.
     */
    fun resume() {
        val remaining = audioAssets()
            .map { it.recitation }
        val prev = players()
            .filter { !it.isIdle() }
            .map { it.currentItem?.recitation }

        if (remaining != prev) {
            val ia = currentAyah()
            if (ia != null) {
                start(audioAssets(), ia)
            }
            return
        }

        val player = currentPlayer()
        if (player != null && state() == PlaybackState.Paused) {
            player.play()
            changeState(PlaybackState.Playing)
            startTimingTimer()
            updateNowPlayingInfo()
            requestAudioFocus()
        }
    }

    /**
     * Acts only for the timer currently held as tafsirTimer and ignores ticks from a replaced or
     * cancelled timer. Sends the current progress through OnPlaybackProgress.
     */
    fun onTimerTick(timer: Timer) {
        if (timer !== tafsirTimer()) {
            return
        }

        val currentSpan = progress()
        doAsync(task = OnPlaybackProgress(this, currentSpan.played, currentSpan.total))
    }

    /**
     * Compares juz ids, so moving to or from null counts as a change whenever the other side has a
     * juz. downloadAudio and initializePlayers refill the emptied caches.
     */
    fun changeAyah(ia: Verse?) {
        // Clear cached timings and segments when the juz changes
        if (ia?.juz?.id != currentAyah?.juz?.id) {
            ayahTimings.clear()
            ayahSegments.clear()
        }

        currentAyah = ia
    }

    /**
     * Range segments depend on the range, so they are dropped even when the value is then
     * corrected. MultiAyah(1) is stored as MultiAyah(2).
     */
    fun changePlaybackRange(value: PlaybackRange) {
        rangeSegments.clear()

        if (value is PlaybackRange.MultiAyah && value.count < 2) {
            Timber.w("Could not set multiAyah's count to a value less than two")
            playbackRange = PlaybackRange.MultiAyah(2)
            return
        }

        playbackRange = value
    }

    /**
     * The same floor of two for MultiAyah sequences, keeping the given start ayah. Unlike
     * changePlaybackRange, no cached data is dropped.
     */
    fun changePlaybackSequence(value: PlaybackSequence) {
        if (value is PlaybackSequence.MultiAyah && value.count < 2) {
            Timber.w("Could not set multiAyah's count to a value less than two")
            playbackSequence = PlaybackSequence.MultiAyah(2, value.start)
            return
        }

        playbackSequence = value
    }

    /**
     * Does nothing when the state is unchanged, so repeated Playing calls from playNext neither
     * resync the session nor notify again.
     */
    fun changeState(value: PlaybackState) {
        if (state != value) {
            state = value
            syncPlaybackState()
            doAsync(task = OnStateChanged(this))
        }
    }

    /**
     * Seeks back by time. If that would pass the player's start and the range is not a single
     * ayah, it moves to the previous ayah and seeks that player to the remainder before its end.
     * Example: position 2 and time 5 give a remainder of -3, so the seek goes to duration - 3.
     */
    fun rewind(time: Double) {
        val player = currentPlayer()
        if (player != null) {
            if (player.position - time < 0.0 && playbackRange() != PlaybackRange.Ayah) {
                // Continue rewinding into the previous ayah
                val newPos = player.position - time
                backwardAyah()
                // If backwardAyah kept the old player, because it restarted the ayah or is waiting
                // on a download, no seek is done.
                currentPlayer()?.takeIf { it !== player }?.let { it.seekTo(it.duration + newPos) }
            } else {
                player.seekTo(player.position - time)
            }
        }
        updateNowPlayingInfo()
    }

    /**
     * Seeks the current player forward by time; unlike rewind, it never changes the ayah itself.
     */
    fun fastForward(time: Double) {
        currentPlayer()?.let {
            it.seekTo(it.position + time)
        }
        updateNowPlayingInfo()
    }

    /**
     * Opens the media session, builds or reuses the playing notification and moves the service to
     * the foreground. It then refreshes metadata, requests audio focus and dispatches the started
     * and wake-lock tasks. Does nothing while player is null.
     */
    fun startSession() {
        if (player != null) {
            val componentName = ComponentName(this, MediaButtonReceiver::class.java.name)
            Intent("android.intent.action.MEDIA_BUTTON").setComponent(componentName)

            // The session is tied to the media button receiver component and gets
            // MediaSessionCallback for transport controls.
            val session = MediaSessionCompat(this, "QuranMediaSession", componentName, null)
            mediaSession = session
            session.setCallback(MediaSessionCallback(), null)
            mediaSession?.isActive = true

            updatePlaybackState(3)

            val helper = notificationHelper
            val appContext = applicationContext
            val contentIntent = ControlAction.Main.createPendingIntent(appContext)
            helper.prepare()
            // Notification channels exist from API 26. IMPORTANCE_LOW keeps the notification
            // silent, and public visibility shows the controls on the lock screen.
            if (Build.VERSION.SDK_INT >= 26) {
                val channel = NotificationChannel(helper.channelId, "Media Player", NotificationManager.IMPORTANCE_LOW)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.setShowBadge(false)
                helper.notificationManager.createNotificationChannel(channel)
            }

            // A single tafsir ayah gets skip buttons instead of ayah navigation
            val skipMode = if (player?.isTafsirOnly() == true) {
                player?.playbackRange() == PlaybackRange.Ayah
            } else {
                false
            }

            // The primary builder carries the navigation actions, so it is rebuilt only when skip
            // mode differs from the mode it was built with.
            if (helper.skipMode != skipMode && helper.primaryNotificationBuilder != null) {
                helper.primaryNotificationBuilder = null
            }

            if (helper.primaryNotificationBuilder == null) {
                helper.primaryNotificationBuilder = NotificationCompat.Builder(appContext, helper.channelId)
                val context = App.appContext
                var bitmap: Bitmap? = null
                try {
                    // The small cover is centred on a rounded square whose side is 1.5 times the
                    // cover height, with a corner radius of one eighth of the side, then scaled by
                    // density / 3. Example: a 200 px cover on a density-2.0 screen gives a 300 px
                    // square with radius 37, scaled to 200 px.
                    val cover = BitmapFactory.decodeResource(context.resources, R.drawable.quran_cover_small)
                    val width = cover.width
                    val height = cover.height
                    val size = height * 1.5
                    val background = Bitmap.createBitmap(size.roundToInt(), size.roundToInt(), Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(background)
                    val paint = Paint()
                    paint.color = ContextCompat.getColor(context, R.color.colorBackground)
                    val rect = Rect(0, 0, background.width, background.height)
                    canvas.drawRoundRect(
                        RectF(rect),
                        (background.width / 8).toFloat(),
                        (background.height / 8).toFloat(),
                        paint
                    )
                    canvas.drawBitmap(
                        cover,
                        (canvas.width.toFloat() - width) / 2,
                        (canvas.height.toFloat() - height) / 2,
                        null
                    )
                    val displayMetrics = App.appContext.resources.displayMetrics
                    val scale = displayMetrics.density / 3.0f
                    bitmap = Bitmap.createScaledBitmap(
                        background,
                        (background.width * scale).roundToInt(),
                        (background.height * scale).roundToInt(),
                        false
                    )
                } catch (e: OutOfMemoryError) {
                }
                // If decoding or drawing ran out of memory, a 1×1 bitmap is used, so the
                // notification and the metadata still get an icon.
                val icon = bitmap ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                helper.artwork = icon
                metadataBuilder.putBitmap("android.media.metadata.DISPLAY_ICON", icon)

                val builder = helper.primaryNotificationBuilder!!
                builder.setSmallIcon(R.drawable.ic_quran_small_3)
                builder.setColor(helper.backgroundColor)
                builder.setOngoing(true)
                builder.setContentIntent(contentIntent)
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                // The actions are added as backward, pause, forward;
                // setShowActionsInCompactView(0, 1, 2) below refers to these three positions.
                builder.addAction(
                    (if (skipMode) ControlAction.SkipBackward
                    else ControlAction.Backward).buildNotificationAction(appContext)
                )
                builder.addAction(ControlAction.Pause.buildNotificationAction(appContext))
                builder.addAction(
                    (if (skipMode) ControlAction.SkipForward
                    else ControlAction.Forward).buildNotificationAction(appContext)
                )
                builder.setCategory("MediaPlayer")
                builder.setShowWhen(false)
                builder.setWhen(0L)
                builder.setSilent(true)
                builder.setLargeIcon(helper.artwork)
                helper.skipMode = skipMode
            }

            // API 23 gets a transparent notification colour instead of the background colour.
            if (Build.VERSION.SDK_INT == 23) {
                helper.primaryNotificationBuilder?.setColor(App.appContext.getColor(android.R.color.transparent))
            }

            val builder = helper.primaryNotificationBuilder!!
            val style = MediaStyle()
            style.setShowActionsInCompactView(0, 1, 2)
            style.setMediaSession(mediaSession?.sessionToken)
            builder.setStyle(style)

            // A startForeground failure is swallowed, and setup goes on without a foreground
            // notification.
            try {
                startForeground(helper.notificationId, helper.primaryNotificationBuilder!!.build())
            } catch (e: Exception) {
            }

            updateNowPlayingInfo()
            requestAudioFocus()
            doAsync(task = OnPlaybackStarted(this))
            doAsync(task = WakeLockAcquire(this))
        }
    }

    /**
     * Moves to the next player in the list and starts it; past the last player it advances through
     * moveToNextAyah. A muted player sends the intro task instead of the ayah-started notice,
     * whose play number is lastCode + 1. Without a current ayah or recitation, the failure action
     * runs with InconsistentState; either way the timing timer starts.
     */
    fun playNext() {
        val nextIdx = playerIndex + 1
        val nextPlayback: AyahMediaPlayer?
        if (nextIdx in players().indices) {
            nextPlayback = players()[nextIdx]
            // playerIndex advances only when a player exists; at the end of the list it stays on
            // the last index until initializePlayers resets it.
            playerIndex = nextIdx
        } else {
            nextPlayback = null
        }
        currentPlayer = nextPlayback

        val session = currentPlayer()
        if (session != null) {
            val onFailure = PlaybackFailure(this)
            val audioFormat = currentAyah()
            val parameter = session.currentPart?.recitation
            if (audioFormat != null && parameter != null) {
                session.play()
                changeState(PlaybackState.Playing)

                if (session.muted) {
                    doAsync(task = OnAyahIntro(this, audioFormat, parameter))
                } else {
                    val nextRepeat = session.lastCode
                    notifyAyahStarted((nextRepeat ?: 0) + 1, session.queue, parameter)
                }
                updateNowPlayingInfo()
            } else {
                onFailure(PlaybackError.InconsistentState)
            }

            startTimingTimer()
        } else {
            moveToNextAyah(
                includePrevious = true,
                allowHoopsInGoingForward = false
            )
        }
    }

    fun backwardAyah(): Boolean {
        Timber.v("Backward Ayah")
        return skip(
            includeNext = false
        )
    }

    /**
     * Replaces the progress timer with one that posts ticks to handler. For tafsir-only playback
     * it also replaces tafsirTimer and schedules a per-second task that posts a TimerCancelAction
     * carrying that tafsir timer.
     */
    fun startTimingTimer() {
        Timber.d("Start Timing Timer")

        // The old timer is cancelled first, so its ticks stop before the new timer starts.
        progressTimer()?.cancel()
        progressTimer = Timer()

        // Periodic progress
        val timer = progressTimer()

        val progressTask = object : TimerTask() {
            override fun run() {
                // The task captures this timer, so each tick carries the timer it came from.
                handler.post { PlaybackTickAction(this@AudioPlayer, timer!!).invoke(this@AudioPlayer) }
            }
        }

        // Posts a tick every 50 ms to the service handler, so tick work runs on the service
        // handler's looper, not the timer thread.
        timer?.scheduleAtFixedRate(progressTask, 0L, 50L)

        if (timer == null) {
            didStopPlayingWithInconsistencyError()
            return
        }

        // Singular player timing
        if (!isTafsirOnly()) {
            return
        }

        tafsirTimer()?.cancel()
        tafsirTimer = Timer()

        val timer3 = tafsirTimer()
        // This per-second task runs on the progress timer, so cancelling the progress timer ends
        // it as well.
        timer.schedule(
            object : TimerTask() {
                override fun run() {
                    handler.post { TimerCancelAction(this@AudioPlayer, timer3!!).invoke(this@AudioPlayer) }
                }
            },
            0L,
            1000L
        )

        if (timer3 == null) {
            didStopPlayingWithInconsistencyError()
        }
    }

    /**
     * Clamps to the range from 0 to duration - 1: with duration 120, -5 becomes 0 and 119.5
     * becomes 119. Ignored unless tafsir-only. The immediate tick sends fresh progress without
     * waiting for the timer.
     */
    fun seekTafsir(pos: Double) {
        val player = currentPlayer()
        if (player != null && isTafsirOnly()) {
            var position = pos
            if (position < 0.0) {
                position = 0.0
            } else if (player.duration - position < 1.0) {
                position = player.duration - 1
            }
            player.seekTo(position)
            updateNowPlayingInfo()
            tafsirTimer()?.let { onTimerTick(it) }
        }
    }

    /**
     * Public stop, the same as stopPlayback.
     */
    fun stop() {
        Timber.v("stop")
        stopPlayback()
    }

    /**
     * Undoes startSession. It leaves the foreground (removing the notification), releases the
     * session and abandons audio focus, through the request object on API 26 and up or the older
     * call below. It then dispatches the stopped and wake-lock release tasks.
     */
    fun stopSession() {
        try {
            stopForeground(true)
        } catch (e: Exception) {
        }

        mediaSession?.release()
        mediaSession?.isActive = false

        mediaSession = null

        if (Build.VERSION.SDK_INT >= 26) {
            val request = audioFocusRequest
            if (request != null) {
                audioManager?.abandonAudioFocusRequest(request)
            }
        } else {
            audioManager?.abandonAudioFocus(null)
        }

        doAsync(task = OnPlaybackStopped(this))
        doAsync(task = WakeLockRelease(this))
    }

    /**
     * Cancels the current-ayah audio queue if one is running and clears its id; buffer downloads
     * are left alone.
     */
    fun stopAudioDownload() {
        Timber.d("stopAudioDownload")
        audioDownloadId()?.also {
            ContentManager.cancelQueue(
                it,
                ContentManager.DownloadKind.AudioSegment
            )
        }
        audioDownloadId = null
    }

    /**
     * doAsync followed by uiThread runs the notify action on the UI thread.
     */
    fun notifyAudioDownloadStarted() {
        doAsync {
            uiThread(NotifyAudioDownloadStarted(this@AudioPlayer))
        }
    }

    fun stopTimingDownload() {
        Timber.d("stopTimingDownload")
        val timingId = synchronized(lock) { timingDownloadId }
        timingId?.also {
            ContentManager.cancelQueue(
                it,
                ContentManager.DownloadKind.Timing
            )
        }
        timingDownloadId = null
    }

    /**
     * The value passed as downloadID is the 1-based play number from playNext and repeatCurrent.
     */
    fun notifyAyahStarted(downloadID: Int, ayahs: List<Verse>, ia: Recitation) {
        doAsync {
            uiThread(NotifyAyahStarted(this@AudioPlayer, downloadID, ayahs, ia))
        }
    }

    /**
     * Cancels and clears both timers. A tick already posted from a cancelled timer no longer
     * equals tafsirTimer() when onTimerTick checks it.
     */
    fun stopTimingTimer() {
        Timber.d("Stop Timing Timer")

        progressTimer()?.cancel()
        progressTimer = null

        tafsirTimer()?.cancel()
        tafsirTimer = null
    }

    /**
     * Reports InconsistentState on the UI thread; it does not stop playback itself.
     */
    fun didStopPlayingWithInconsistencyError() {
        Timber.e("didStopPlayingWithInconsistencyError")
        val error = PlaybackError.InconsistentState
        doAsync {
            uiThread(NotifyPlaybackStopped(this@AudioPlayer, error))
        }
    }

    /**
     * Tears down in this order: stop and drop the current player, clear the ayah (which empties
     * the caches), mark Stopped, stop the timers, cancel the timing, audio and buffer queues, then
     * close the session. A session error is ignored so the last step still runs.
     */
    fun stopPlayback() {
        currentPlayer()?.stop()
        currentPlayer = null
        changeAyah(null)
        changeState(PlaybackState.Stopped)
        stopTimingTimer()

        Timber.d("stopDownload")
        stopTimingDownload()
        stopAudioDownload()

        Timber.d("stopBufferDownload")
        bufferDownloadId()?.also {
            ContentManager.cancelQueue(
                it,
                ContentManager.DownloadKind.AudioSegment
            )
        }
        bufferDownloadId = null

        try {
            stopSession()
        } catch (e: Throwable) {
        }

        updateNowPlayingInfo()
    }

    /**
     * Queues the segments of ia, one per recitation, and returns the queue id; callers take null
     * to mean nothing has to be fetched and play at once. With an empty cache it first loads
     * segments for ia's whole juz and rebuilds juzSegments from the current ayah's juz. Throws
     * InconsistentState when ia has no segments.
     */
    fun downloadAudio(ia: Verse): Int? {
        if (ayahSegments().isEmpty()) {
            val files = AudioSegmentLoader.queryAudioSegments(ia.juz!!.ayahs, recitations())
            ayahSegments = LinkedHashMap(files)

            val current = currentAyah()
            if (current != null) {
                juzSegments().clear()
                for (ayah in current.juz!!.ayahs) {
                    val segments = ayahSegments()[ayah] ?: continue
                    for ((audioType, segment) in segments) {
                        if (juzSegments()[audioType] == null) {
                            juzSegments()[audioType] = mutableListOf(segment)
                            continue
                        }
                        juzSegments()[audioType]?.add(segment)
                    }
                }
            }
        }

        val files = ayahSegments()[ia]
        if (files == null || files.isEmpty()) {
            throw PlaybackError.InconsistentState
        }

        val fileList = ArrayList<AudioSegment>()
        for (entry in files.entries) {
            fileList.add(entry.value)
        }

        // The previous current-ayah queue is cancelled first, so each call leaves just one such
        // queue.
        stopAudioDownload()
        val cb1 = ContentManager.ProgressCallback(handler, onDownloadProgress)
        val cb2 = ContentManager.ResultCallback(handler, onAudioDownloadFinished)
        return ContentManager.createAudioQueue(
            fileList,
            keepsDownloads(),
            true,
            false,
            downloadTag,
            cb1,
            cb2
        )
    }

    /**
     * Stopped does nothing here; start() is needed to begin again.
     */
    fun togglePlayPause() {
        Timber.v("Toggle play pause")
        when (state()) {
            PlaybackState.Playing -> pauseInternal()
            PlaybackState.Paused -> resume()
            else -> {}
        }
    }

    // Downloads the segments of the next five ayahs in advance
    fun downloadBuffer() {
        // Skipped while a buffer queue is still running. Gathers the following ayahs through
        // nextAyah with forceFlat false and merges their segments without duplicates. It queues
        // them without a progress callback, so buffer results reach only onBufferDownloadFinished.
        val ia = currentAyah()
        if (bufferDownloadId() == null && ia != null) {
            var next = nextAyah(ia, true, false)
            val uniqueAYahs = ArrayList<Verse>()
            while (next != null && uniqueAYahs.size < 5) {
                uniqueAYahs.add(next)
                next = nextAyah(next, true, false)
            }

            val nextFiles = AudioSegmentLoader.queryAudioSegments(uniqueAYahs, recitations())
            val segments = LinkedHashSet<AudioSegment>()
            for (files in nextFiles.values) {
                for (segment in files.values) {
                    segments.add(segment)
                }
            }

            val segmentsList = segments.toList()

            val cb2 = ContentManager.ResultCallback(handler, onBufferDownloadFinished)

            bufferDownloadId = ContentManager.createAudioQueue(
                segmentsList,
                keepsDownloads(),
                true,
                false,
                downloadTag,
                null,
                cb2
            )

            if (bufferDownloadId() != null) {
                doAsync(task = OnBufferDownloadStarted(this))
            }
        }
    }

    /**
     * Shared by forwardAyah and backwardAyah, and active only while Playing or Paused. Going back
     * on the first player of a non-tafsir ayah restarts that ayah once it has played more than
     * twice the player's speed value past its start. Example: start 10.0, position 13.0, speed 1.0
     * gives 3.0 > 2.0, so it restarts. Otherwise it stops the player and moves one ayah with
     * allowHoopsInGoingForward true.
     */
    fun skip(includeNext: Boolean): Boolean {
        val player = currentPlayer()
        if (player != null && (state() == PlaybackState.Playing || state() == PlaybackState.Paused)) {
            val ayahStartPosition = player.items.firstOrNull()?.speed

            // Restart the current ayah when it has been playing for a while
            if (!includeNext && !isTafsirOnly() && player == players().firstOrNull() && ayahStartPosition != null &&
                player.position - ayahStartPosition > player.speed * 2.0
            ) {
                player.seekTo(ayahStartPosition)
                updateNowPlayingInfo()
                return true
            }

            player.stop()
            stopTimingTimer()

            moveToNextAyah(includePrevious = includeNext, allowHoopsInGoingForward = true)
            updateNowPlayingInfo()
            return true
        }
        return false
    }

    fun forwardAyah(): Boolean {
        Timber.v("Forward Ayah")
        return skip(
            includeNext = true
        )
    }

    /**
     * Pushes title, artist, album, duration, position and speed to the media session and the
     * notification. Returns early without a current ayah, or without a player that has a
     * recitation. When player?.state() is Paused, the paused notification is posted under the same
     * id and so replaces the playing one.
     */
    fun updateNowPlayingInfo() {
        val tafsir = Recitation.Kind.Tafsir
        Timber.d("updateNowPlayingInfo")

        val playerWrapper = currentPlayer()

        if (currentAyah() == null || playerWrapper == null) {
            return
        }

        if (playerWrapper.currentItem?.recitation == null) {
            return
        }

        val playbackSpan = progress()

        playbackProgress.albumArtist = getStringFormatted(R.string.NowPlayingInfo_AlbumArtist)

        val albumPlayer = currentPlayer()
        val albumRecitation = albumPlayer?.currentItem?.recitation
        // Album title: the tafsir label for a tafsir recitation, the translation label when the
        // only asset is a translation, otherwise empty.
        playbackProgress.albumTitle = if (albumPlayer != null && albumRecitation != null) {
            if (albumRecitation.kind == tafsir) {
                getStringFormatted(R.string.NowPlayingInfo_AlbumTitle_Tafsir)
            } else if (audioAssets().size == 1 && albumRecitation.kind == Recitation.Kind.Translation) {
                getStringFormatted(R.string.NowPlayingInfo_AlbumTitle_Translation)
            } else {
                ""
            }
        } else {
            ""
        }

        playbackProgress.title = title(true)

        val artistPlayer = currentPlayer()
        val artistRecitation = artistPlayer?.currentItem?.recitation
        // Artist: the reciter's name for tafsir. Otherwise the non-tafsir recitations are joined
        // by " - ", with full titles when there are two or more and short titles for one.
        playbackProgress.artist = if (artistPlayer != null && artistRecitation != null && artistRecitation.kind == tafsir) {
            artistRecitation.reciter.displayName
        } else {
            val filtered = audioAssets().filter { it.recitation.kind != tafsir }
            if (filtered.size > 1)
                filtered.joinToString(" - ") { it.recitation.fullTitle }
            else
                filtered.joinToString(" - ") { it.recitation.shortDisplayTitle }
        }

        playbackProgress.duration = playbackSpan.total
        playbackProgress.position = playbackSpan.played
        playbackProgress.speed = playerWrapper.speed

        // An idle player's speed is reported as 0.
        if (playerWrapper.isIdle()) {
            playbackProgress.speed = 0.0f
        }

        if (player != null) {
            metadataBuilder.putString("android.media.metadata.TITLE", playbackProgress.displayTitle())
            metadataBuilder.putString("android.media.metadata.ARTIST", playbackProgress.displayArtist())
            metadataBuilder.putString("android.media.metadata.ALBUM", playbackProgress.albumArtist + playbackProgress.albumTitle)

            // Multiplied by 1000 and truncated: 230.5 becomes 230500.
            val time = (playbackProgress.duration * 1000).toLong()
            metadataBuilder.putLong("android.media.metadata.DURATION", time)

            val session = mediaSession
            if (session != null) {
                val metadata = metadataBuilder.build()
                session.setMetadata(metadata)
            }

            syncPlaybackState()

            val helper = notificationHelper
            helper.primaryNotificationBuilder?.setContentTitle(playbackProgress.displayTitle())
            helper.primaryNotificationBuilder?.setContentText(playbackProgress.displayArtist())
            // The !! throws when startSession has not yet built the primary builder.
            helper.notificationManager.notify(helper.notificationId, helper.primaryNotificationBuilder!!.build())

            if (player?.state() == PlaybackState.Paused) {
                val pausedHelper = notificationHelper
                val appContext = applicationContext
                val contentIntent = ControlAction.Main.createPendingIntent(appContext)
                pausedHelper.prepare()
                if (pausedHelper.secondaryNotificationBuilder == null) {
                    val builder = NotificationCompat.Builder(appContext, pausedHelper.channelId)
                    pausedHelper.secondaryNotificationBuilder = builder
                    builder.setSmallIcon(R.drawable.ic_quran_small_3)
                    builder.setColor(pausedHelper.backgroundColor)
                    builder.setOngoing(true)
                    builder.setContentIntent(contentIntent)
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    builder.addAction(ControlAction.Play.buildNotificationAction(appContext))
                    builder.addAction(ControlAction.Stop.buildNotificationAction(appContext))
                    builder.setCategory("MediaPlayer")
                    builder.setShowWhen(false)
                    builder.setWhen(0L)
                    builder.setSilent(true)
                    builder.setLargeIcon(pausedHelper.artwork)
                    val style = MediaStyle()
                    // Two actions, Play and Stop, so the compact view shows positions 0 and 1.
                    style.setShowActionsInCompactView(0, 1)
                    style.setMediaSession(mediaSession!!.sessionToken)
                    builder.setStyle(style)
                }

                if (Build.VERSION.SDK_INT == 23) {
                    pausedHelper.secondaryNotificationBuilder?.setColor(App.appContext.getColor(android.R.color.transparent))
                }

                pausedHelper.secondaryNotificationBuilder?.let {
                    it.setContentTitle(playbackProgress.displayTitle())
                    it.setContentText(playbackProgress.displayArtist())
                }
                pausedHelper.notificationManager.notify(pausedHelper.notificationId, pausedHelper.secondaryNotificationBuilder!!.build())
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return super.onBind(intent)
    }

    override fun onCreate() {
        super.onCreate()

        // Handler tasks (timer ticks, download callbacks, broadcasts) call the ExoPlayers, which
        // FilePlayer builds on the main looper and which refuse any other thread, so they run there.
        val thread = HandlerThread("AyahAudioService", Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()
        serviceLooper = thread.looper
        Handler(serviceLooper!!)
        handler = Handler(Looper.getMainLooper())
    }

    /**
     * Stops playback, including session, timers and downloads. It then quits the service thread
     * and unregisters the receiver added at construction, ignoring an unregister failure.
     */
    override fun onDestroy() {
        super.onDestroy()
        stop()
        serviceLooper?.quitSafely()

        try {
            LocalBroadcastManager.getInstance(
                App.appContext
            ).unregisterReceiver(notificationReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * Like the other accessors, it reads under lock and returns the list object itself.
     */
    fun audioAssets(): List<AudioAsset> {
        synchronized(lock) {
            return audioAssets
        }
    }

    fun audioDownloadId(): Int? {
        synchronized(lock) {
            return audioDownloadId
        }
    }

    fun ayahSegments(): MutableMap<Verse, MutableMap<Recitation, AudioSegment>> {
        synchronized(lock) {
            return ayahSegments
        }
    }

    fun bufferDownloadId(): Int? {
        synchronized(lock) {
            return bufferDownloadId
        }
    }

    /**
     * The asset of the playing player, placeholder players included.
     */
    fun currentAsset(): AudioAsset? {
        return currentPlayer()?.currentItem
    }

    fun currentAyah(): Verse? {
        synchronized(lock) {
            return currentAyah
        }
    }

    fun currentPlayer(): AyahMediaPlayer? {
        synchronized(lock) {
            return currentPlayer
        }
    }

    fun delegate(): AudioPlayerDelegate? {
        synchronized(lock) {
            return delegate
        }
    }

    /**
     * Read on every call, so a settings change affects the next file lookup and the next queued
     * download.
     */
    fun keepsDownloads(): Boolean {
        return SettingsManager.Download.isShouldSaveFilePermanently
    }

    /**
     * The playing player's ayah group; title() uses its size to choose single or multi-ayah
     * wording.
     */
    fun currentAyahs(): List<Verse>? {
        return currentPlayer()?.queue
    }

    fun players(): MutableList<AyahMediaPlayer> {
        synchronized(lock) {
            return players
        }
    }

    /**
     * Played and total amounts from progress(), in the same unit as segment durations and player
     * positions.
     */
    class PlaybackProgress(
        val played: Double,
        val total: Double
    )

    /**
     * Ayahs grouped by ayahRange, and the audio offset where the group stops. With
     * Double.MAX_VALUE (no end found), the silence placeholder uses the segment's duration
     * instead.
     */
    class AyahRange(
        val ayahs: List<Verse>,
        val endOffset: Double
    )

    /**
     * Only Playing and Paused allow skip, and togglePlayPause ignores Stopped.
     */
    enum class PlaybackState {
        Playing,
        Paused,
        Stopped
    }

    /**
     * Which ayahs a run covers, anchored at the starting ayah. nextAyah checks neighbours against
     * it, and ayahs() lists it for the range segments and Continuous repeats.
     */
    sealed class PlaybackRange {
        object Ayah : PlaybackRange()
        object Juz : PlaybackRange()
        object Surah : PlaybackRange()
        object Page : PlaybackRange()
        object Hizb : PlaybackRange()
        object Quran : PlaybackRange()
        data class MultiAyah(val count: Int) : PlaybackRange()
        data class ToAyah(val toAyah: Verse) : PlaybackRange()

        /**
         * Lists the range's ayahs from ia. MultiAyah and ToAyah index AyahStore.ayahs at id - 1,
         * and subList throws when the computed end lies past the list or before the start. Example
         * for ToAyah: ia id 5 and target id 8 give subList(4, 8), four entries.
         */
        fun ayahs(ia: Verse): List<Verse> {
            return when (this) {
                Ayah -> listOf(ia)
                Juz -> ia.juz!!.ayahs
                Surah -> ia.surah!!.ayahs
                Page -> ia.page!!.ayahs
                Hizb -> ia.hizb!!.ayahs
                Quran -> AyahStore.ayahs
                is MultiAyah -> {
                    val all = AyahStore.ayahs
                    val startIndex = ia.id - 1
                    all.subList(startIndex, this.count + startIndex)
                }
                is ToAyah -> {
                    val all = AyahStore.ayahs
                    val index = ia.id
                    val startIndex = index - 1
                    all.subList(startIndex, this.toAyah.id + startIndex - index + 1)
                }
            }
        }

        /**
         * The object cases compare by kind alone.
         */
        override fun equals(other: Any?): Boolean {
            val range = other as? PlaybackRange ?: return false
            return when (this) {
                is Ayah -> range is Ayah
                is Surah -> range is Surah
                is Page -> range is Page
                is Juz -> range is Juz
                is Hizb -> range is Hizb
                is Quran -> range is Quran
                is MultiAyah -> range is MultiAyah && range.count == this.count
                is ToAyah -> range is ToAyah && range.toAyah == this.toAyah
            }
        }

        override fun hashCode(): Int {
            return javaClass.hashCode()
        }
    }

    /**
     * How a run repeats. Each kind names a block, which contains() tests and firstAyah() restarts
     * from: Behind a juz, Ahead a surah, Stop a page, Loop a hizb, Continuous the whole range,
     * MultiAyah groups of count ayahs from start. NoRepeat has no block.
     */
    sealed class PlaybackSequence {
        object NoRepeat : PlaybackSequence()
        data class MultiAyah(val count: Int, val start: Verse) : PlaybackSequence()
        object Ahead : PlaybackSequence()
        object Stop : PlaybackSequence()
        object Behind : PlaybackSequence()
        object Loop : PlaybackSequence()
        object Continuous : PlaybackSequence()

        companion object

        /**
         * MultiAyah rounds ia down to the start of its group: start id 10, count 3 and ia id 15
         * give (5 / 3) * 3 + 10 = 13. Continuous returns the given ayah, which every call site
         * passes as startingAyah(); NoRepeat returns null.
         */
        fun firstAyah(ia: Verse, lastInNestedList: Verse?): Verse? {
            return when (this) {
                Behind -> ia.juz?.ayahs?.firstOrNull()
                Ahead -> ia.surah?.ayahs?.firstOrNull()
                Stop -> ia.page?.ayahs?.firstOrNull()
                Loop -> ia.hizb?.ayahs?.firstOrNull()
                Continuous -> lastInNestedList
                is MultiAyah -> {
                    val index = ia.id
                    val startIndex = start.id
                    AyahStore.getAyah((index - startIndex) / count * count + startIndex)
                }
                else -> null
            }
        }

        /**
         * A number per kind. MultiAyah adds 10 to its count, so with changePlaybackSequence's
         * floor of two its ids start at 12, apart from 0 to 5.
         */
        fun id(): Int {
            return when (this) {
                NoRepeat -> 0
                Behind -> 1
                Ahead -> 2
                Stop -> 3
                Loop -> 4
                Continuous -> 5
                is MultiAyah -> count + 10
            }
        }

        /**
         * Whether moving from ia to next stays in the same block. Group kinds compare containers,
         * and MultiAyah compares group numbers: start 10, count 3, ia 12 and next 13 give 0
         * against 1, so different blocks; a null next counts as inside. Continuous holds while
         * next lies between the starting ayah and the range's last ayah: start 20 with
         * MultiAyah(3) ends at 22, so 23 is outside. NoRepeat is always false.
         */
        fun contains(ia: Verse, next: Verse?, range: PlaybackRange?, startingAyah: Verse?): Boolean {
            return when (this) {
                Behind -> ia.juz == next?.juz
                Ahead -> ia.surah == next?.surah
                Stop -> ia.page == next?.page
                Loop -> ia.hizb == next?.hizb
                Continuous -> {
                    var result = true
                    if (range != null && startingAyah != null && next != null) {
                        val first = firstAyah(ia, startingAyah) ?: startingAyah
                        val last = range.ayahs(first).lastOrNull()
                        if (last != null) {
                            val index = next.id
                            result = (index >= startingAyah.id || index >= first.id) && index <= last.id
                        }
                    }
                    result
                }
                is MultiAyah -> {
                    if (next == null) {
                        true
                    } else {
                        val startIndex = start.id
                        (ia.id - startIndex) / count == (next.id - startIndex) / count
                    }
                }
                else -> false
            }
        }

        /**
         * The object cases compare by kind alone.
         */
        override fun equals(other: Any?): Boolean {
            val sequence = other as? PlaybackSequence ?: return false
            return when (this) {
                is NoRepeat -> sequence is NoRepeat
                is Ahead -> sequence is Ahead
                is Stop -> sequence is Stop
                is Behind -> sequence is Behind
                is Loop -> sequence is Loop
                is Continuous -> sequence is Continuous
                is MultiAyah -> sequence is MultiAyah && sequence.count == this.count
            }
        }

        override fun hashCode(): Int {
            return javaClass.hashCode()
        }
    }

    /**
     * Extends Error, so it passes the `e as? Error` checks unchanged. General and Download carry a
     * text description, and InconsistentState reports lost state such as a null current ayah.
     */
    sealed class PlaybackError : Error() {
        data class General(val internalDescription: String?) : PlaybackError()

        data class Download(val internalDescription: String?) : PlaybackError()

        object InconsistentState : PlaybackError()
    }
}
