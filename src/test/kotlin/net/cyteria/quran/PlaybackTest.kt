package net.cyteria.quran

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import app.audio.AudioFiles
import app.audio.AudioPlayerListener
import app.quran.Ayah
import app.recitation.Recitation
import app.recitation.Track
import contentserver.ContentServer
import download.DownloadProgress
import net.cyteria.quran.other.AudioPlayer
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.RecitationStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Locale

/**
 * Recitation playback through the player service as Android starts and binds it, with real
 * ExoPlayer playback of short MP3 clips under Robolectric; the tests start the player themselves
 * (PlayerScreensTest plays from the reader, which binds it). Files the player lacks are downloaded
 * from the local content server (stubs/contentserver) on 127.0.0.1; every other host is refused.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private class Started(val ayah: Int, val play: Int, val recitation: Recitation)
    private val started = mutableListOf<Started>()
    private val errors = mutableListOf<Error?>()
    private val networkErrors = mutableListOf<Error?>()
    private lateinit var player: AudioPlayer
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        server = startLocalMirror()
        player = Robolectric.buildService(AudioPlayer::class.java).create().get()
        player.onBind(Intent())
        player.delegate = Listener()
    }

    @After
    fun tearDown() {
        player.stop()
        stopLocalMirror(server)
    }

    @Test
    fun aTwoAyahRangeMovesFromTheFirstAyahToTheSecondAndStopsAtItsEnd() {
        writeRecitation(alafasy, 1..3)
        player.changePlaybackRange(AudioPlayer.PlaybackRange.MultiAyah(2))
        player.start(listOf(Track(alafasy)), ayah(1))
        assertEquals(1, player.currentAyah()!!.id)
        waitUntil { player.state() == AudioPlayer.PlaybackState.Stopped }
        assertEquals(listOf(1 to 1, 2 to 1), started.map { it.ayah to it.play })
        assertEquals(emptyList<Error?>(), errors)
    }

    @Test
    fun anAyahIsPlayedAsOftenAsItsRepeatCount() {
        writeRecitation(alafasy, 1..2)
        player.changePlaybackRange(AudioPlayer.PlaybackRange.Ayah)
        player.start(listOf(Track(alafasy, count = 3)), ayah(1))
        waitUntil { player.state() == AudioPlayer.PlaybackState.Stopped }
        assertEquals(listOf(1 to 1, 1 to 2, 1 to 3), started.map { it.ayah to it.play })
    }

    @Test
    fun speedAndPauseReachThePlayer() {
        writeRecitation(alafasy, 1..2)
        player.changePlaybackRange(AudioPlayer.PlaybackRange.MultiAyah(2))
        val track = Track(alafasy, speed = 1.5).apply { segments.add(Track.Segment.Silence(Track.Segment.PauseDuration.Seconds(1))) }
        player.start(listOf(track), ayah(1))
        val (recitation, pause) = player.players()
        assertEquals(1.5f, recitation.player.playbackParameters.speed)
        assertEquals(Track.Segment.Silence(Track.Segment.PauseDuration.Seconds(1)), pause.sessionType)
        // The 2.06 s silence clip is played at 2.06x, so it lasts the chosen second.
        assertEquals(2.06, pause.currentItem!!.speed, 0.01)
        waitUntil { player.state() == AudioPlayer.PlaybackState.Stopped }
        // Each pause reports the ayah it follows.
        assertEquals(listOf(1, 1, 2, 2), started.map { it.ayah })
    }

    @Test
    fun aMissingAudioFileIsReportedAsADownloadError() {
        writeRecitation(alafasy, 1..1)
        server.failures["quranra/audio/${alafasy.key}/001002.mp3"] = 404
        server.failures["quranra/audio/${alafasy.key}/001003.mp3"] = 404
        player.changePlaybackRange(AudioPlayer.PlaybackRange.MultiAyah(2))
        // Ayah 1 plays; ayah 2's file is missing and its download fails, so moving on stops and
        // tells the listener.
        player.start(listOf(Track(alafasy)), ayah(1))
        waitUntil { networkErrors.isNotEmpty() }
        assertTrue(networkErrors.single() is AudioPlayer.PlaybackError.Download)
        assertEquals(AudioPlayer.PlaybackState.Stopped, player.state())
        assertEquals(listOf(1 to 1), started.map { it.ayah to it.play })
        assertTrue(server.requests.contains("quranra/audio/${alafasy.key}/001002.mp3"))
        // Starting at a missing file downloads it first; its failure is reported the same way.
        player.start(listOf(Track(alafasy)), ayah(3))
        waitUntil { networkErrors.size == 2 }
        assertTrue(networkErrors.last() is AudioPlayer.PlaybackError.Download)
        assertEquals(AudioPlayer.PlaybackState.Stopped, player.state())
        assertEquals(listOf(1), started.map { it.ayah })
        assertEquals(emptyList<Error?>(), errors)
    }

    @Test
    fun playbackHoldsTheWifiLockUntilItStops() {
        writeRecitation(alafasy, 1..2)
        player.changePlaybackRange(AudioPlayer.PlaybackRange.MultiAyah(2))
        player.start(listOf(Track(alafasy)), ayah(1))
        waitUntil { player.wifiLock.isHeld }
        player.stop()
        waitUntil { !player.wifiLock.isHeld }
    }

    private val alafasy: Recitation get() = RecitationStore.findRecitation(1)!!

    /**
     * Lets the player's threads and the main looper run until the condition holds, then delivers
     * the listener calls already on their way (they reach the main looper from a background pool).
     */
    private fun waitUntil(condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(400) {
            if (condition()) {
                repeat(10) { Thread.sleep(10); looper.idle() }
                return
            }
            Thread.sleep(10)
            looper.idleFor(Duration.ofMillis(50))
        }
        throw AssertionError("timed out; started=$started errors=$errors networkErrors=$networkErrors")
    }

    private fun ayah(id: Int): Ayah = AyahStore.getAyah(id)!!

    /** A timing file for the recitation and the sample clip for each of the given ayahs. */
    private fun writeRecitation(recitation: Recitation, ayahs: IntRange) {
        val root = AudioFiles.AppDataDirs.appDataDir.apply { deleteRecursively() }
        File(AudioFiles.AppCacheDirs.appCacheDir, "Audio").deleteRecursively()
        val timing = File(root, "Timing/%09d.sad".format(Locale.ROOT, recitation.id)).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(timing, null).use { db ->
            db.execSQL("CREATE TABLE Timing (id INTEGER PRIMARY KEY, ayahIndex INTEGER NOT NULL, indexAyah INTEGER, startTime REAL NOT NULL)")
            for (id in ayahs) db.execSQL("INSERT INTO Timing VALUES (?, ?, NULL, 0.0)", arrayOf(id, id))
            db.execSQL("CREATE TABLE Info (version INTEGER)")
            db.execSQL("INSERT INTO Info VALUES (?)", arrayOf(recitation.order))
        }
        val folder = File(root, "Audio/%09d".format(Locale.ROOT, recitation.id)).apply { mkdirs() }
        for (id in ayahs) {
            val a = ayah(id)
            val name = "%03d%03d.mp3".format(Locale.ROOT, a.surahId, a.numberInSurah)
            // The local mirror's sample clip: size and MD5 match the recitation data, so it counts as downloaded.
            File("tools/contentserver/quranra/audio/${recitation.key}/$name").copyTo(File(folder, name))
        }
    }

    private inner class Listener : AudioPlayerListener {
        override fun onAyahStarted(player: AudioPlayer, index: Int, ayahs: List<Ayah>, recitation: Recitation) {
            started += Started(ayahs.first().id, index, recitation)
        }
        override fun onDecodeError(player: AudioPlayer, error: Error?) { errors += error }
        override fun onAyahSelected(player: AudioPlayer, ayah: Ayah, recitation: Recitation) {}
        override fun onStreamError(player: AudioPlayer, error: Error?) {}
        override fun onLoadError(player: AudioPlayer, error: Error?) {}
        override fun onPlaybackStarted(player: AudioPlayer) {}
        override fun onPlaybackPaused(player: AudioPlayer) {}
        override fun onPlaybackStopped(player: AudioPlayer) {}
        override fun onPlaybackCompleted(player: AudioPlayer) {}
        override fun onProgressUpdate(player: AudioPlayer, position: Double, duration: Double) {}
        override fun onDownloadProgress(player: AudioPlayer, progress: DownloadProgress) {}
        override fun onNetworkError(player: AudioPlayer, error: Error?) { networkErrors += error }
    }
}
