package net.cyteria.quran

import android.app.Dialog
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import net.cyteria.quran.view.fragment.TextAudioMode
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioFiles
import app.audio.SoundExtractDirs
import app.recitation.Recitation
import com.google.android.exoplayer2.Player
import com.mpatric.mp3agic.Mp3File
import net.cyteria.quran.other.ResourceType
import net.cyteria.quran.store.AyahRange
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.DailyAyahRepository
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.view.activity.DuaActivity
import net.cyteria.quran_persian.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.Locale

/** Duas and sharing an ayah range as one MP3, from the reader. */
@RunWith(RobolectricTestRunner::class)
class DuaMp3Test {

    /**
     * Lets the background threads and the main looper run until the condition holds. A step of
     * 10 ms keeps the looper's clock with the wall clock that the dua's progress timer ticks on.
     */
    private fun waitUntil(step: Long = 50, condition: () -> Boolean) {
        repeat(400) {
            if (condition()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        }
        throw AssertionError("timed out")
    }

    @Test
    fun theDuaScreenListsTheDuaAndItsPlaybackMovesThroughTheRows() {
        val reader = startReader()
        reader.findViewById<View>(R.id.duaButton).performClick()
        val intent = shadowOf(reader).nextStartedActivity
        assertEquals(DuaActivity::class.java.name, intent.component!!.className)
        val dua = Robolectric.buildActivity(DuaActivity::class.java, intent).setup().visible().get()
        val list = dua.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        // Dua 2 (the current page isn't the last): its header of three segments, then its six lines.
        assertEquals(7, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals("Sample dua 2, line 2", row.findViewById<TextView>(R.id.duaTextView).text.toString())
        assertEquals("Translation of dua 2, line 2", row.findViewById<TextView>(R.id.duaTranslationTextView).text.toString())

        shadowOf(dua).clickMenuItem(R.id.play)
        val adapter = list.adapter as DuaActivity.DuaAdapter
        val player = dua.player!!
        // Robolectric's audio track takes the whole clip at once, so the playback is held 0.3 s in
        // for the progress timer (wall clock) to see it: line 1 starts 0.206 s into the audio.
        waitUntil(step = 10) { player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED }
        player.playWhenReady = false
        player.seekTo(300)
        waitUntil(step = 10) { adapter.selectedPosition == 1 }
        assertTrue(dua.isPlaying)
        // Played on to its end, the selection is cleared and the play item comes back.
        player.playWhenReady = true
        waitUntil(step = 10) { adapter.selectedPosition == null && !dua.isPlaying }
    }

    @Test
    fun aTwoAyahRangeIsExportedAsOneTaggedMp3AndShared() {
        val reader = startReader()
        writeRecitation(mapOf(1 to 10, 2 to 6))
        reader.prepareAudioExtraction(range(1, 2), setOf(ResourceType.Quran))
        waitUntil { App.recitationState?.exporting == false }
        val chooser = shadowOf(reader).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("audio/mpeg", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("net.cyteria.quran_persian.fileprovider", uri.authority)
        val file = File(SoundExtractDirs.soundExtractDir, Uri.decode(uri.lastPathSegment))
        assertTrue(file.name, file.name.contains("[1-2]"))
        // Both ayahs' frames, one after the other, after the tag with the cover and the ayahs' text.
        val audio = silentMp3(10) + silentMp3(6)
        val data = file.readBytes()
        assertTrue(data.copyOfRange(data.size - audio.size, data.size).contentEquals(audio))
        val mp3 = Mp3File(file)
        assertEquals(16, mp3.frameCount)
        assertEquals("image/jpeg", mp3.id3v2Tag.albumImageMimeType)
        val lyrics = mp3.id3v2Tag.lyrics
        for (id in 1..2) {
            val number = DailyAyahRepository.arabicNumberFormat.format(id)
            assertTrue(lyrics, lyrics.contains(AyahStore.getAyah(id)!!.simpleMinimal + " \ufd3f$number\ufd3e\n"))
        }
    }

    @Test
    fun aRangeWithoutAudioOnTheDeviceEndsInTheDownloadFailedAlert() {
        val reader = startReader()
        writeRecitation(emptyMap())
        reader.prepareAudioExtraction(range(1, 2), setOf(ResourceType.Quran))
        waitUntil { App.recitationState?.exporting == false }
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(reader.getString(R.string.Main_Alert_DownloadFailed),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(null, shadowOf(reader).nextStartedActivity)
    }

    @Test
    fun sharingARangeAsAudioDownloadsTheAudioTheDeviceLacksFirst() {
        val server = startLocalMirror()
        try {
            val reader = startReader()
            writeRecitation(emptyMap())
            reader.loadItems(range(1, 2), TextAudioMode.Audio, setOf(ResourceType.Quran))
            // The save-permanently question and the note on where to change it come first.
            repeat(2) {
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            // The download's progress HUD came next (the local download and the export may close it already).
            val hud = ShadowDialog.getLatestDialog()
            assertTrue(reader.progressHud != null && hud !is AlertDialog)
            waitUntil { App.recitationState != null && App.recitationState?.exporting == false }
            // Then the export of the range, now on the device: the two downloaded clips' frames in
            // one tagged MP3, shared.
            val clips = listOf("quranra/audio/Alafasy-Murattal/001001.mp3", "quranra/audio/Alafasy-Murattal/001002.mp3")
            assertEquals(clips, server.requests)
            val share = shadowOf(reader).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            val file = File(SoundExtractDirs.soundExtractDir, Uri.decode(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment))
            val audio = clips.map { File("tools/contentserver/$it").readBytes() }.reduce(ByteArray::plus)
            val data = file.readBytes()
            assertTrue(data.copyOfRange(data.size - audio.size, data.size).contentEquals(audio))
            assertEquals("image/jpeg", Mp3File(file).id3v2Tag.albumImageMimeType)
        } finally {
            stopLocalMirror(server)
        }
    }

    private fun range(from: Int, to: Int) = AyahRange().apply { fromAyah = AyahStore.getAyah(from)!!; toAyah = AyahStore.getAyah(to)!! }

    /** frames silent MPEG-1 layer III frames (32 kb/s, 32 kHz, mono): 144 bytes, 36 ms each. */
    private fun silentMp3(frames: Int) = ByteArray(144 * frames).also { data ->
        for (i in 0 until frames) byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x18, 0xC4.toByte()).copyInto(data, 144 * i)
    }

    /** A timing file for the chosen recitation and, for the given ayahs, an MP3 clip of so many frames. */
    private fun writeRecitation(clips: Map<Int, Int>) {
        val recitation: Recitation = SettingsManager.Player.currentRecitation
        val root = AudioFiles.AppDataDirs.appDataDir.apply { deleteRecursively() }
        val timing = File(root, "Timing/%09d.sad".format(Locale.ROOT, recitation.id)).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(timing, null).use { db ->
            db.execSQL("CREATE TABLE Timing (id INTEGER PRIMARY KEY, ayahIndex INTEGER NOT NULL, indexAyah INTEGER, startTime REAL NOT NULL)")
            for (id in 1..3) db.execSQL("INSERT INTO Timing VALUES (?, ?, NULL, 0.0)", arrayOf(id, id))
            db.execSQL("CREATE TABLE Info (version INTEGER)")
            db.execSQL("INSERT INTO Info VALUES (?)", arrayOf(recitation.order))
        }
        val folder = File(root, "Audio/%09d".format(Locale.ROOT, recitation.id)).apply { mkdirs() }
        for ((id, frames) in clips) {
            val a = AyahStore.getAyah(id)!!
            File(folder, "%03d%03d.mp3".format(Locale.ROOT, a.surahId, a.numberInSurah)).writeBytes(silentMp3(frames))
        }
    }
}
