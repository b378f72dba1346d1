/*
 * Robolectric tests that drive playback through the reader's screens. They cover the player bar
 * and stop button, the media notification's pause action, playing from the download list, the
 * audio options sheet and the recitation picker. setUp starts the local content server, saves ayah
 * 1 and recitation 1 as current, then starts the reader; tearDown stops the reader's player and
 * the server. Each test first writes a timing database and copies sample clips with
 * writeRecitation, so playback finds local files. Sheets open in a separate BottomSheetActivity,
 * and openSheet, child, spinner, pick and layOut reach their preference rows by forcing layout of
 * the dialog window.
 */
package net.cyteria.quran

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Parcelable
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioFiles
import app.audio.DownloadViewHolder
import app.recitation.Recitation
import app.recitation.Track
import contentserver.ContentServer
import net.cyteria.quran.other.AudioPlayer
import net.cyteria.quran.other.PlayerControllerView
import net.cyteria.quran.preference.SpinnerPreference
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.RecitationStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.view.activity.AppBarActivity
import net.cyteria.quran.view.activity.BottomSheetActivity
import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran.view.fragment.AudioOptionsFragment
import net.cyteria.quran.view.fragment.RecitationPickerFragment
import net.cyteria.quran_persian.R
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
 * The player's screens from the reader: the player bar, the media notification, the audio
 * options sheet and the recitation picker, with PlaybackTest's local content server and sample clips.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerScreensTest {
    private lateinit var server: ContentServer
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        server = startLocalMirror()
        // Both settings are written before startReader, so the reader opens on ayah 1 with
        // recitation 1.
        SettingsManager.Quran.currentAyahId = 1
        SettingsManager.Player.setCurrentRecitation(recitation(1))
        activity = startReader()
    }

    @After
    fun tearDown() {
        // Stops the reader's player so playback does not run on into the next test.
        activity.audioPlayer.stop()
        stopLocalMirror(server)
    }

    @Test
    fun thePlayerBarPausesAndResumesAndTheStopButtonStops() {
        writeRecitation(recitation(1), 1..3)
        val player = activity.audioPlayer
        // Two buttons share the playPauseButton id, so each lookup is scoped by its parent: here
        // the playback buttons, below the player bar.
        activity.findViewById<View>(R.id.playbackButtons).findViewById<View>(R.id.playPauseButton).performClick()
        // Playing only starts after the looper and player threads run, hence the polling.
        waitUntil { player.state() == AudioPlayer.PlaybackState.Playing }
        val bar = activity.findViewById<PlayerControllerView>(R.id.playerControllerView)
        bar.findViewById<View>(R.id.playPauseButton).performClick()
        waitUntil { player.state() == AudioPlayer.PlaybackState.Paused }
        bar.findViewById<View>(R.id.playPauseButton).performClick()
        waitUntil { player.state() == AudioPlayer.PlaybackState.Playing }
        activity.findViewById<View>(R.id.stopButton).performClick()
        waitUntil { player.state() == AudioPlayer.PlaybackState.Stopped }
    }

    @Test
    fun playingPostsTheMediaNotificationWhosePauseActionPausesTheReadersPlayback() {
        writeRecitation(recitation(1), 1..3)
        val player = activity.audioPlayer
        activity.findViewById<View>(R.id.playbackButtons).findViewById<View>(R.id.playPauseButton).performClick()
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // The title is set once the ayah plays.
        waitUntil { notifications.getNotification(1001)?.extras?.getCharSequence(Notification.EXTRA_TITLE) != null }
        val notification = notifications.getNotification(1001)
        // The title begins with the surah's name followed by a comma.
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE)!!.startsWith(AyahStore.getAyah(1)!!.surah!!.name + ","))
        assertEquals("Alafasy (Murattal)", notification.extras.getString(Notification.EXTRA_TEXT))
        // Android hands the action's intent to the playback service, which the reader is bound to.
        player.onStartCommand(shadowOf(notification.actions.first { it.title == "Pause" }.actionIntent).savedIntent, 0, 1)
        // Passing the intent to onStartCommand pauses playback before the call returns, with no
        // idling needed.
        assertEquals(AudioPlayer.PlaybackState.Paused, player.state())
    }

    @Test
    fun aSurahTappedInTheDownloadListPlaysOnTheServicesPlayerWhichItsNotificationPauses() {
        writeRecitation(recitation(1), 1..7)
        // The cast picks the Parcelable overload of putExtra, so viewType is read as a ViewType;
        // RECITATION_ID selects recitation 1.
        val list = Robolectric.buildActivity(AppBarActivity::class.java, Intent(activity, AppBarActivity::class.java)
            .putExtra("viewType", AppBarActivity.ViewType.DownloadManagerList as Parcelable).putExtra("RECITATION_ID", 1)).setup().get()
        idle()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Row 0 is created and bound directly through the adapter instead of through a layout
        // pass.
        val holder = rows.adapter!!.createViewHolder(rows, 0) as DownloadViewHolder
        rows.adapter!!.bindViewHolder(holder, 0)
        holder.playButton.performClick()
        // CLEAR_TOP without single-top: Android finishes the open reader and creates one for the intent.
        activity.finish()
        // The reader is built from the intent recorded from the play button.
        val reader = Robolectric.buildActivity(MainActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val player = reader.audioPlayer
        waitUntil { player.state() == AudioPlayer.PlaybackState.Playing }
        val notifications = shadowOf(reader.getSystemService(NotificationManager::class.java))
        waitUntil { notifications.getNotification(1001)?.extras?.getCharSequence(Notification.EXTRA_TITLE) != null }
        assertTrue(notifications.getNotification(1001).extras.getString(Notification.EXTRA_TITLE)!!.startsWith(AyahStore.getAyah(1)!!.surah!!.name + ","))
        player.onStartCommand(shadowOf(notifications.getNotification(1001).actions.first { it.title == "Pause" }.actionIntent).savedIntent, 0, 1)
        assertEquals(AudioPlayer.PlaybackState.Paused, player.state())
    }

    @Test
    fun theAudioOptionsSetRepeatSpeedAndPauseForTheNextPlayback() {
        writeRecitation(recitation(1), 1..3)
        // A saved pause of 2 s is set before the sheet opens, so it appears as the row's initial
        // choice.
        SettingsManager.Player.instance.pauseDuration = Track.Segment.PauseDuration.Seconds(2)
        // The click only records a BottomSheetActivity intent, which openSheet then builds.
        activity.findViewById<View>(R.id.audioOptionsButton).performClick()
        val sheet = openSheet()
        val options = sheet.child<AudioOptionsFragment>()
        // The third repeat row is "3 times".
        pick(options, R.string.key_audio_options_ayahRepeat, 2)
        // More options replaces the fragment in the sheet's holder, so the child is looked up
        // again below.
        options.findPreference<Preference>(options.getString(R.string.key_audio_options_moreOptions))!!.performClick()
        idle()
        val more = sheet.child<AudioOptionsFragment>()
        // The saved pause of 2 s shows in its row.
        assertEquals(6, spinner(more, R.string.key_audio_options_pauseDuration).selectedItemPosition)
        // 1.5x, and a pause of 1 s (after the five pauses measured by the ayah).
        pick(more, R.string.key_audio_options_playbackRate, 8)
        // Position 5 in the pause list is the 1 s pause.
        pick(more, R.string.key_audio_options_pauseDuration, 5)

        // The settings chosen in the sheet are read back from the track that the next playback
        // would use.
        val track = activity.playbackTracks(MainActivity.DisplayMode.Original).single()
        assertEquals(3, track.count)
        assertEquals(1.5, track.speed, 0.0)
        assertTrue(track.segments.contains(Track.Segment.Silence(Track.Segment.PauseDuration.Seconds(1))))
        activity.findViewById<View>(R.id.playbackButtons).findViewById<View>(R.id.playPauseButton).performClick()
        // Players exist only once playback has started on the service's threads.
        waitUntil { activity.audioPlayer.players().isNotEmpty() }
        assertEquals(1.5f, activity.audioPlayer.players().first().player.playbackParameters.speed)
    }

    @Test
    fun choosingAnotherReciterChangesWhatPlaysNext() {
        // The other reciter of the sample data (its clips are whole surahs).
        val other = RecitationStore.allRecitations.first { it.kind == Recitation.Kind.Quran && it.id != 1 }
        // Timing rows and clips are written for the other reciter so that it can play without
        // downloading.
        writeRecitation(other, 1..3)
        // The player bar's recitation button opens the audio options; its first row the picker.
        activity.findViewById<PlayerControllerView>(R.id.playerControllerView).findViewById<View>(R.id.recitationButton).performClick()
        val sheet = openSheet()
        val options = sheet.child<AudioOptionsFragment>()
        options.findPreference<Preference>(options.getString(R.string.key_audio_options_recitation))!!.performClick()
        idle()
        val picker = sheet.child<RecitationPickerFragment>()
        val list = picker.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The sheet's dialog must be laid out before the picker's list has rows or a scroll
        // position.
        layOut(sheet)
        val adapter = list.adapter as RecitationPickerFragment.RecitationAdapter
        val row = adapter.getItems()!!.indexOf(other)
        // After scrolling, a second layout binds the target row so
        // findViewHolderForAdapterPosition can return it.
        list.scrollToPosition(row)
        layOut(sheet)
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        idle()
        assertEquals(other, SettingsManager.Player.currentRecitation)

        activity.findViewById<View>(R.id.playbackButtons).findViewById<View>(R.id.playPauseButton).performClick()
        // Checked right after the click, before any player exists: the queued assets already use
        // the new reciter.
        assertEquals(listOf(other), activity.audioPlayer.audioAssets().map { it.recitation })
        waitUntil { activity.audioPlayer.players().isNotEmpty() }
        assertEquals(other, activity.audioPlayer.players().first().currentItem!!.recitation)
    }

    /** The sheet MainActivity asked for, shown in its BottomSheetActivity. */
    private fun openSheet(): DialogFragment {
        // nextStartedActivity consumes the recorded intent, so each test calls openSheet once per
        // sheet-opening click.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(BottomSheetActivity::class.java.name, intent.component!!.className)
        val host = Robolectric.buildActivity(BottomSheetActivity::class.java, intent).setup().get()
        idle()
        // The sheet is found by the fragment tag "tag" in the host's fragment manager.
        return host.supportFragmentManager.findFragmentByTag("tag") as DialogFragment
    }

    /**
     * Returns whatever fragment the holder shows now; a different type fails the cast with
     * ClassCastException.
     */
    private inline fun <reified T : Fragment> DialogFragment.child(): T =
        childFragmentManager.findFragmentById(R.id.fragmentHolder) as T

    /** Picks a row of a drop-down option the way its spinner reports a choice. */
    private fun pick(fragment: AudioOptionsFragment, key: Int, position: Int) {
        // A spinner reports its selection change during a layout pass, so the sheet is laid out
        // after setSelection.
        spinner(fragment, key).setSelection(position)
        layOut(fragment.parentFragment as DialogFragment)
    }

    /** The drop-down of an option's row, as the laid-out list shows it. */
    private fun spinner(fragment: AudioOptionsFragment, key: Int): Spinner {
        // The layout binds the preference rows before the row's position is looked up.
        layOut(fragment.parentFragment as DialogFragment)
        val preference = fragment.findPreference<SpinnerPreference>(fragment.getString(key))!!
        val list = fragment.listView
        val at = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(preference)
        // This throws when the row falls outside the 1920-pixel window and is not bound.
        val row = list.findViewHolderForAdapterPosition(at)!!.itemView
        return row.findViewById(R.id.spinner)
    }

    /**
     * Lays out the sheet dialog's whole window at 1080 by 1920, then drains the looper.
     */
    private fun layOut(sheet: DialogFragment) {
        val decor = sheet.dialog!!.window!!.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 400 times. Each round sleeps 10 ms of real time and advances the looper by 50
     * ms, so the wait ends after about 4 s of real time or 20 s of looper time.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(400) {
            if (condition()) return
            Thread.sleep(10)
            looper.idleFor(Duration.ofMillis(50))
        }
        throw AssertionError("timed out")
    }

    private fun recitation(id: Int): Recitation = RecitationStore.findRecitation(id)!!

    /** A timing file for the recitation and the sample clip for each of the given ayahs. */
    private fun writeRecitation(recitation: Recitation, ayahs: IntRange) {
        // Only this recitation's timing file and audio folder are replaced; other recitations'
        // files stay.
        val root = AudioFiles.AppDataDirs.appDataDir
        // The file name is the zero-padded nine-digit id, so id 1 gives 000000001.sad. The old
        // file is deleted so CREATE TABLE runs on an empty database.
        val timing = File(root, "Timing/%09d.sad".format(Locale.ROOT, recitation.id)).apply { parentFile!!.mkdirs(); delete() }
        SQLiteDatabase.openOrCreateDatabase(timing, null).use { db ->
            db.execSQL("CREATE TABLE Timing (id INTEGER PRIMARY KEY, ayahIndex INTEGER NOT NULL, indexAyah INTEGER, startTime REAL NOT NULL)")
            // One timing row per ayah id, with ayahIndex equal to the id, no linked ayah, and a
            // start time of 0.0.
            for (id in ayahs) db.execSQL("INSERT INTO Timing VALUES (?, ?, NULL, 0.0)", arrayOf(id, id))
            db.execSQL("CREATE TABLE Info (version INTEGER)")
            // The Info version is the recitation's order value.
            db.execSQL("INSERT INTO Info VALUES (?)", arrayOf(recitation.order))
        }
        // The folder uses the same nine-digit name and is emptied before the clips are copied.
        val folder = File(root, "Audio/%09d".format(Locale.ROOT, recitation.id)).apply { deleteRecursively(); mkdirs() }
        // The local mirror's sample clips: size and MD5 match the recitation data, so they count as downloaded.
        File("tools/contentserver/quranra/audio/${recitation.key}").copyRecursively(folder)
    }
}
