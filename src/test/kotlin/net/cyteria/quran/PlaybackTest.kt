package net.cyteria.quran

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import app.audio.AudioPlayerListener
import app.quran.Ayah
import app.recitation.Recitation
import app.recitation.Track
import download.DownloadProgress
import net.cyteria.quran.other.AudioPlayer
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.RecitationStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val started = mutableListOf<Pair<Int, Recitation>>()
    private val errors = mutableListOf<Error?>()
    private lateinit var player: AudioPlayer

    @Before
    fun setUp() {
        player = Robolectric.buildService(AudioPlayer::class.java).create().get()
        player.onBind(Intent())
        player.delegate = Listener()
    }

    @Test
    fun probe() {
        val alafasy = RecitationStore.findRecitation(1)!!
        writeRecitation(alafasy, 1..3)
        player.changePlaybackRange(AudioPlayer.PlaybackRange.MultiAyah(2))
        player.changePlaybackSequence(AudioPlayer.PlaybackSequence.NoRepeat)
        player.start(listOf(Track(alafasy)), ayah(1))
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
        println("started=$started errors=$errors state=${player.state()} ayah=${player.currentAyah()?.id} pos=${player.currentPlayer()?.position} exo=${player.currentPlayer()?.player?.playbackState}")
    }

    private fun ayah(id: Int): Ayah = AyahStore.getAyah(id)!!

    /** A timing file for the recitation and a short WAV clip for each of the given ayahs. */
    private fun writeRecitation(recitation: Recitation, ayahs: IntRange) {
        val root = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "net.cyteria.quran")
        val timing = File(root, "Timing/%09d.sad".format(Locale.ROOT, recitation.id)).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(timing, null).use { db ->
            db.execSQL("CREATE TABLE Timing (id INTEGER PRIMARY KEY, ayahIndex INTEGER NOT NULL, indexAyah INTEGER, startTime REAL NOT NULL)")
            for (id in ayahs) db.execSQL("INSERT INTO Timing VALUES (?, ?, NULL, 0.0)", arrayOf(id, id))
        }
        val folder = File(root, "Audio/%09d".format(Locale.ROOT, recitation.id)).apply { mkdirs() }
        for (id in ayahs) {
            val a = ayah(id)
            File(folder, "%03d%03d.mp3".format(Locale.ROOT, a.surahId, a.numberInSurah)).writeBytes(wav(0.2))
        }
    }

    /** seconds of 8 kHz 8-bit mono silence as a WAV file. */
    private fun wav(seconds: Double): ByteArray {
        val n = (8000 * seconds).toInt()
        return ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + n); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
            put("data".toByteArray()); putInt(n); repeat(n) { put(128.toByte()) }
        }.array()
    }

    private inner class Listener : AudioPlayerListener {
        override fun onAyahStarted(player: AudioPlayer, index: Int, ayahs: List<Ayah>, recitation: Recitation) {
            started += ayahs.first().id to recitation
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
        override fun onNetworkError(player: AudioPlayer, error: Error?) {}
    }
}
