/*
 * Exercises recitation downloads end to end under Robolectric against the local content server,
 * which records each refused host in refusedHosts. setUp registers a RecitationListener on
 * DownloadManager and connects the download service through PageChangeCallback. Tests enqueue
 * jobs, or tap rows on the recitation and download lists, then poll with waitUntil while idling
 * the main looper, because downloads run off the test thread. The outcome is read from the
 * listener's lists, from server.requests and from the files under appDataDir. tearDown undoes the
 * registration and stops the server, since DownloadManager is a shared object that outlives each
 * test instance.
 */
package net.cyteria.quran

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.audio.AudioFiles
import app.recitation.Recitation
import contentserver.ContentServer
import download.DownloadProgress
import net.cyteria.quran.store.AudioSegmentLoader
import net.cyteria.quran.store.ContentManager
import net.cyteria.quran.store.DownloadManager
import net.cyteria.quran.store.DownloadManagerService
import net.cyteria.quran.store.RecitationListener
import net.cyteria.quran.store.RecitationStore
import net.cyteria.quran.store.SurahLoader
import net.cyteria.quran.view.activity.PageChangeCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.content.DialogInterface
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.audio.DownloadViewHolder
import app.audio.RecitationViewHolder
import net.cyteria.quran.view.activity.AppBarActivity
import net.cyteria.quran_persian.R
import java.io.File
import java.util.Collections
import java.util.Locale

/**
 * Recitation downloads from the local content server (stubs/contentserver) on 127.0.0.1, which
 * the quran.localMirror setting points the local mirror at. Every other host is refused before
 * any connection, so no test reaches the fixed mirrors.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Tests set its corrupted paths and failures map to make chosen clips fail, and read requests
     * to see which paths were fetched.
     */
    private lateinit var server: ContentServer
    /**
     * Synchronized, because hosts can be added from download threads while the test thread reads
     * the list.
     */
    private val refusedHosts: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Each pair is a part and the error it ended with. A part that downloads cleanly also arrives
     * here with a null error, so the size of this list counts ended parts.
     */
    private val errors = mutableListOf<Pair<DownloadManager.AudioPart, Throwable?>>()
    private val cancelled = mutableListOf<DownloadManager.AudioPart>()
    private val listener = object : RecitationListener {
        override fun onDownloadStarted(audioPart: DownloadManager.AudioPart) {}
        override fun onDownloadCancelled(audioPart: DownloadManager.AudioPart) { cancelled += audioPart }
        override fun onDownloadFinished(audioPart: DownloadManager.AudioPart) {}
        override fun onDownloadProgress(audioPart: DownloadManager.AudioPart, progress: DownloadProgress) {}
        override fun onAudioError(audioPart: DownloadManager.AudioPart, error: Throwable?) { errors += audioPart to error }
        override fun onPlaybackCompleted() {}
        override fun onTimingFailed(timing: DownloadManager.RecitationJob, error: Error?) {}
        override fun onReset() {}
    }
    /**
     * Looked up on each read; the !! fails the test if recitation 1 is not in the store.
     */
    private val recitation: Recitation get() = RecitationStore.findRecitation(1)!!

    @Before
    fun setUp() {
        server = startLocalMirror(refusedHosts)
        DownloadManager.listeners += listener
        // The download service, bound as PageChangeCallback binds it.
        val service = Robolectric.buildService(DownloadManagerService::class.java).create().get()
        // The binder from onBind is handed straight to onServiceConnected, so no real bind call is
        // needed.
        PageChangeCallback().onServiceConnected(ComponentName(service, DownloadManagerService::class.java),
            service.onBind(Intent(service, DownloadManagerService::class.java)))
    }

    @After
    fun tearDown() {
        // Without this removal, the shared listeners list would keep this test's listener, and
        // later tests' downloads would fill its lists.
        DownloadManager.listeners -= listener
        stopLocalMirror(server)
    }

    /**
     * Polls for up to 10 s of wall clock, idling the main looper between checks so that results
     * posted from download threads reach the listener. After a last idle, the condition must hold
     * or the test fails with "timed out".
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out", done())
    }

    private fun surah(number: Int) = SurahLoader.surahs.first { it.index == number }

    /**
     * Paths where the player looks for a surah's segments: appDataDir/Audio/<recitation id as nine
     * zero-padded digits>/<AudioFiles file name>. For recitation 1 the folder is 000000001.
     */
    private fun downloadedFiles(surahNumber: Int) =
        AudioSegmentLoader.loadSegmentsForRecitation(surah(surahNumber), recitation).map {
            File(File(File(AudioFiles.AppDataDirs.appDataDir, "Audio"), "%09d".format(Locale.ROOT, it.recitation.id)),
                AudioFiles.audioFileName(it))
        }

    @Test
    fun downloadsTwoSurahsAndTheTimingFromTheLocalMirror() {
        // The timing job and two surah parts are queued. The wait needs both parts to report and
        // hasJobs to turn false, so by then the timing job has left the queue as well.
        DownloadManager.enqueue(DownloadManager.RecitationJob(recitation), null)
        DownloadManager.enqueue(DownloadManager.AudioPart(surah(112), recitation), null)
        DownloadManager.enqueue(DownloadManager.AudioPart(surah(113), recitation), null)
        waitUntil { !DownloadManager.hasJobs() && errors.size == 2 }

        // Both parts ended without error, their files lie where the player looks and the sizes
        // count them as complete.
        assertTrue(errors.all { it.second == null })
        for (n in listOf(112, 113)) {
            val files = downloadedFiles(n)
            assertTrue(files.isNotEmpty() && files.all { it.isFile })
            assertTrue(ContentManager.getRecitationSize(recitation, surah(n), null, false, true).isComplete())
        }
        // The recorded path shows the clip came from the local mirror, and an empty refusedHosts
        // shows no other host was contacted.
        assertTrue(server.requests.contains("quranra/audio/Alafasy-Murattal/112001.mp3"))
        assertTrue(refusedHosts.isEmpty())
        // The timing database came zipped, was converted and opens with its version.
        assertTrue(ContentManager.isTimingDownloaded(recitation, true))
        // The service showed its foreground notification.
        val notifications = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(shadowOf(notifications).getNotification(2001))

        // Deleting one part removes its files only.
        ContentManager.deleteRecitationFiles(recitation, surah(112), false)
        assertTrue(downloadedFiles(112).none { it.exists() })
        assertTrue(downloadedFiles(113).all { it.exists() })
    }

    @Test
    fun aWrongChecksumTriesTheNextMirrorsThenFails() {
        // A corrupted second clip fails its checksum. The manager then tries further mirrors,
        // which are refused, so the part ends with one non-null error and its file at index 1 is
        // absent.
        server.corrupted += "quranra/audio/Alafasy-Murattal/112002.mp3"
        DownloadManager.enqueue(DownloadManager.AudioPart(surah(112), recitation), null)
        waitUntil { !DownloadManager.hasJobs() && errors.isNotEmpty() }

        assertNotNull(errors.single().second)
        assertTrue(refusedHosts.containsAll(listOf("dl1.recitations.example", "dl4.recitations.example")))
        assertFalse(downloadedFiles(112)[1].exists())
    }

    @Test
    fun aServerErrorTriesTheNextMirrorsThenFails() {
        // A 500 for the first clip gives the same outcome: the fallback host is refused, one error
        // is reported and no file exists at index 0.
        server.failures["quranra/audio/Alafasy-Murattal/113001.mp3"] = 500
        DownloadManager.enqueue(DownloadManager.AudioPart(surah(113), recitation), null)
        waitUntil { !DownloadManager.hasJobs() && errors.isNotEmpty() }

        assertNotNull(errors.single().second)
        assertTrue(refusedHosts.contains("dl1.recitations.example"))
        assertFalse(downloadedFiles(113)[0].exists())
    }

    @Test
    fun stopAllCancelsEveryPartOfTheRecitation() {
        // The first part starts at once and the second waits behind it, which the two checks
        // confirm before removal.
        DownloadManager.enqueue(DownloadManager.AudioPart(surah(1), recitation), null)
        DownloadManager.enqueue(DownloadManager.AudioPart(surah(2), recitation), null)
        assertTrue(DownloadManager.hasActiveRecitation(recitation))
        assertTrue(DownloadManager.hasWaitingRecitation(recitation))

        // The queue is empty right after removeRecitation. The sleep and idle give the running
        // download time to stop and its callbacks time to arrive before the queue map, files and
        // lists are checked.
        DownloadManager.removeRecitation(recitation)
        assertFalse(DownloadManager.hasJobs())
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ContentManager.getQueueMap().isEmpty())
        assertTrue(downloadedFiles(1).none { it.exists() })
        assertTrue(errors.isEmpty())
        assertNull(DownloadManager.segmentIds[DownloadManager.AudioPart(surah(1), recitation).id])
        // The waiting part is reported cancelled, not started.
        assertTrue(cancelled.any { it.id == DownloadManager.AudioPart(surah(2), recitation).id })
    }

    @Test
    fun theNotificationsStopActionOpensTheRecitationListWhichStopsAll() {
        DownloadManager.enqueue(DownloadManager.AudioPart(surah(2), recitation), null)
        DownloadManager.enqueue(DownloadManager.AudioPart(surah(1), recitation), null)
        // The Stop action's intent: the recitation list with request code 105.
        val intent = Intent(RuntimeEnvironment.getApplication(), AppBarActivity::class.java)
            .putExtra("viewType", AppBarActivity.ViewType.RecitationList as Parcelable).putExtra("requestCode", 105)
        // Opening the list with request code 105 shows a confirmation dialog at once, and its
        // positive button stops all jobs.
        val activity = Robolectric.buildActivity(AppBarActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(list.adapter!!.itemCount > 1)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog hands the click to its listener through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(DownloadManager.hasJobs())
    }

    @Test
    fun aRecitationRowPlaysItsSampleFromTheLocalMirror() {
        val intent = Intent(RuntimeEnvironment.getApplication(), AppBarActivity::class.java)
            .putExtra("viewType", AppBarActivity.ViewType.RecitationList as Parcelable)
        val activity = Robolectric.buildActivity(AppBarActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Takes the first RecitationViewHolder among the attached rows; holders of other types are
        // filtered out.
        val holder = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<RecitationViewHolder>().first()
        // Tapping the row's progress view plays its sample. The only path the server may see is
        // quranra/sample/<recitation id as six digits>.mp3.
        holder.downloadProgress.performClick()
        waitUntil { server.requests.isNotEmpty() }
        assertEquals(listOf("quranra/sample/%06d.mp3".format(Locale.ROOT, holder.recitation.id)), server.requests.distinct())
    }

    @Test
    fun theDownloadListDownloadsTwoSurahsShowsThemDownloadedAndDeletesOne() {
        // Starts with no files for the recitation, so both rows begin undownloaded.
        ContentManager.deleteRecitationFiles(recitation, null, false)
        // The recitation list opens this screen for a tapped recitation.
        val intent = Intent(RuntimeEnvironment.getApplication(), AppBarActivity::class.java)
            .putExtra("viewType", AppBarActivity.ViewType.DownloadManagerList as Parcelable).putExtra("RECITATION_ID", recitation.id)
        val controller = Robolectric.buildActivity(AppBarActivity::class.java, intent).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val search = activity.findViewById<SearchView>(R.id.searchView)
        // A row of the surah the search filter leaves, bound by the list's adapter.
        fun row(number: Int): DownloadViewHolder {
            search.setQuery(number.toString(), false)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, list.adapter!!.itemCount)
            val holder = list.adapter!!.createViewHolder(list, 0) as DownloadViewHolder
            list.adapter!!.bindViewHolder(holder, 0)
            return holder
        }

        for (n in listOf(112, 113)) {
            row(n).progressView.performClick()
            // Robolectric's network is cellular: the prompt asks first; Yes starts the download.
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitUntil { !DownloadManager.hasJobs() && errors.size == 2 }
        assertTrue(errors.all { it.second == null })
        assertTrue(server.requests.contains("quranra/audio/Alafasy-Murattal/113001.mp3"))
        val rows = listOf(112, 113).map { row(it) }
        // The status text and play button update after the download ends, so each row's views are
        // polled until they show 100 % and playing is enabled.
        for (holder in rows) waitUntil { holder.statusView.text.startsWith("100 %") && holder.playButton.isEnabled }
        assertTrue(downloadedFiles(112).all { it.isFile })

        // Delete, confirmed in its dialog, removes that surah's files only.
        val holder = row(112)
        holder.deleteButton.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(downloadedFiles(112).none { it.exists() })
        assertTrue(downloadedFiles(113).all { it.isFile })
        // The same holder shows 0 % after the deletion.
        assertTrue(holder.statusView.text.startsWith("0 %"))
        controller.pause().stop().destroy()
    }
}
