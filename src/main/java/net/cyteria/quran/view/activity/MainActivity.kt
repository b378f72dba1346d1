/*
 * Hosts the mushaf reader and routes its work through a few shared pieces: currentPage together
 * with the ViewPager2 and the page slider, the audioPlayer taken from the bound playback service,
 * and the PageFragment instances the fragment manager holds. Navigation goes through
 * navigateToPage, which records the page left behind, moves the pager and passes any completion to
 * the adapter. Playback goes through playAyah, which saves the chosen mode, sets up the player and
 * highlights the ayah. The launch intent is handled when the player service connects and again on
 * each onNewIntent. The menus, the share and export flows and the ReaderCallbacks overrides all
 * end in these same methods.
 */
package net.cyteria.quran.view.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import app.quran.Ayah
import app.quran.Page
import app.quran.ui.AyahActionTask
import app.quran.ui.BaseQuranActivity
import app.quran.ui.MainActivityLoadAction
import app.quran.ui.MainActivityTask
import app.quran.ui.MainClickListener
import app.quran.ui.MushafPagerAdapter
import app.quran.ui.PageSliderListener
import app.quran.ui.PagerScrollListener
import app.quran.ui.SliderChangeListener
import app.quran.ui.SliderChangeListener2
import app.audio.AudioPlayerListener
import app.recitation.Recitation
import app.recitation.Track
import download.DownloadProgress
import app.ui.GoToPageDialog
import app.ui.PageFragment
import app.ui.PageSelectionListener
import app.ui.ReaderCallbacks
import com.google.android.material.slider.Slider
import com.kaopiz.kprogresshud.KProgressHUD
import net.cyteria.quran.other.AudioPlayer
import net.cyteria.quran.other.PlayerControllerView
import net.cyteria.quran.store.AppRater
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.HizbLoader
import net.cyteria.quran.store.JuzLoader
import net.cyteria.quran.store.PageStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ShortcutAction
import net.cyteria.quran.store.SurahLoader
import net.cyteria.quran.view.fragment.ViewType
import net.cyteria.quran.view.fragment.PlayState
import net.cyteria.quran.view.fragment.AudioOptionsFragment
import net.cyteria.quran_persian.R
import java.util.Timer
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle as Args
import android.widget.GridView
import app.audio.BookmarkNotifications
import app.audio.MenuItemAdapter
import app.audio.NoteNotifications
import app.model.Bookmark
import app.model.BookmarkType
import app.quran.ui.MenuBalloonFactory
import app.quran.ui.MenuItemClickListener
import app.ui.AyahRangeSelectorFragment
import app.ui.ItemLoader
import app.ui.NoteFragment
import app.ui.StoreChangeListener
import androidx.appcompat.view.menu.MenuBuilder
import net.cyteria.quran.other.ResourceType
import net.cyteria.quran.store.AyahRange
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran.view.fragment.TextAudioMode
import java.util.Date

/**
 * The reader: the mushaf pages in a ViewPager2, the page slider and page info, the player bar, and
 * the screens it opens (index, search, settings, duas, recitation lists). Opened by LaunchActivity
 * with the launcher's extras, by notifications (requestCode, idAyah, Review) and by shortcuts.
 */
class MainActivity : BaseQuranActivity(), ReaderCallbacks, PageSelectionListener, AudioPlayerListener, ItemLoader, StoreChangeListener {

    /** The playback mode of an ayah: its recitation, its audio translation, or both in turn. */
    enum class DisplayMode(val id: Int) {
        /**
         * The ids run 0 to 2, and handleMenuAction passes id + 1 to AyahActionTask, so the values
         * it receives run 1 to 3.
         */
        Original(0),
        Translation(1),
        Hybrid(2)
    }

    /** Idle until the playback service is bound: playerServiceConnection then hands out its player. */
    @JvmField var audioPlayer: AudioPlayer = AudioPlayer()
    /**
     * The range used when playback starts from the play button (togglePlayback) or the Play
     * shortcut.
     */
    @JvmField var defaultPlayerState: AudioPlayer.PlaybackRange = AudioPlayer.PlaybackRange.Ayah
    /**
     * Starts from the saved mode; playAyah overwrites it and saves it again, so the mode carries
     * over to the next launch.
     */
    @JvmField var pendingDisplayMode: DisplayMode = SettingsManager.Player.lastPlayingMode
    /**
     * Shared with AudioExportCallback, which dismisses it when an export ends; cancelDownloads
     * dismisses it and sets it to null.
     */
    @JvmField var progressHud: KProgressHUD? = null
    /**
     * Set from the RECITATION_ID extra just before a surah plays from an intent; it is -1 when
     * that extra is absent.
     */
    @JvmField var pendingRecitationId: Int? = null
    @JvmField var hasShownHint = false
    /**
     * While true, an OK result for INITIAL_DOWNLOAD_REQUEST_CODE opens the walkthrough;
     * openWalkthrough clears it.
     */
    @JvmField var walkthroughPending = false
    @JvmField var isRepeating = false
    @JvmField var controllerWasVisible = false
    /**
     * The view the last ayah menu was anchored at; showAyahMenu, onBindItem and
     * setLastMenuAnchorView set it.
     */
    @JvmField var anchorView: View? = null
    @JvmField var bottomBarView: View? = null
    /**
     * Both are set in onCreate before anything reads them; navigateToPage reads currentPage to
     * record the page being left.
     */
    lateinit var pagerAdapter: MushafPagerAdapter
    lateinit var currentPage: Page

    /**
     * A java.util.Timer runs its tasks on its own background thread, not the main thread. Both
     * timers are cancelled in onDestroy, which drops any task that has not run yet.
     */
    private var hideTimer: Timer? = null
    private var showTimer: Timer? = null
    /**
     * onClose flips the panel based on this flag, so it must follow every call to hideBottomPanel.
     */
    private var isBottomPanelHidden = false

    /**
     * Includes every PageFragment the manager holds, such as neighbouring pages the pager keeps,
     * not just the one on screen.
     */
    val pagerFragments: List<PageFragment>
        get() = supportFragmentManager.fragments.filterIsInstance<PageFragment>()

    /** ViewPager2's FragmentStateAdapter tags each page fragment "f" + its item id. */
    val currentPageFragment: PageFragment?
        get() = supportFragmentManager.findFragmentByTag("f" + findViewById<ViewPager2>(R.id.viewPager).currentItem) as? PageFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The pager position of a page is its index in this list; the slider range below is built
        // from the same list.
        val pages = PageStore.pages
        pagerAdapter = MushafPagerAdapter(this)
        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        viewPager.adapter = pagerAdapter
        viewPager.registerOnPageChangeCallback(PagerScrollListener(this))
        // Collects the five bookmark and note notifications; any one of them makes storeReceiver
        // reload every page.
        val storeFilter = IntentFilter()
        listOf(BookmarkNotifications.bookmarkAyahAddNotification, BookmarkNotifications.bookmarkAyahDeleteNotification,
            NoteNotifications.noteAyahAddNotification, NoteNotifications.noteAyahDeleteNotification,
            NoteNotifications.noteUpdateNotification).forEach { storeFilter.addAction(it) }
        // A LocalBroadcastManager registration only hears broadcasts sent inside this process;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(storeReceiver, storeFilter)
        // The download service shows the downloads' notification; PageChangeCallback hands it to DownloadManager.
        bindService(Intent(this, net.cyteria.quran.store.DownloadManagerService::class.java), downloadServiceConnection, Context.BIND_AUTO_CREATE)

        val slider = findViewById<Slider>(R.id.slider)
        // The slider runs from 1 to the number of pages in whole steps, so its value is a 1-based
        // position: value 1 maps to pages[0].
        slider.valueFrom = 1f
        slider.valueTo = pages.size.toFloat()
        slider.stepSize = 1f
        slider.addOnSliderTouchListener(PageSliderListener(this))
        slider.addOnChangeListener(SliderChangeListener2(this, 0))
        val playerSlider = findViewById<Slider>(R.id.playerSlider)
        playerSlider.addOnSliderTouchListener(SliderChangeListener(this))
        playerSlider.addOnChangeListener(SliderChangeListener2(this, 1))

        // One listener class serves every button, each with its own code; handlePlayerAction
        // reuses code 5 to run the search button's click for the Search shortcut.
        findViewById<View>(R.id.closeButton).setOnClickListener(MainClickListener(this, 0))
        findViewById<View>(R.id.settingsButton).setOnClickListener(MainClickListener(this, 1))
        playPauseButton.setOnClickListener(MainClickListener(this, 2))
        findViewById<View>(R.id.downloadAllProgress).setOnClickListener(MainClickListener(this, 3))
        findViewById<View>(R.id.stopButton).setOnClickListener(MainClickListener(this, 4))
        findViewById<View>(R.id.searchButton).setOnClickListener(MainClickListener(this, 5))
        findViewById<View>(R.id.indexButton).setOnClickListener(MainClickListener(this, 6))
        findViewById<View>(R.id.zoomResetButton).setOnClickListener(MainClickListener(this, 7))
        findViewById<View>(R.id.rotateButton).setOnClickListener(MainClickListener(this, 8))
        findViewById<View>(R.id.favouritesButton).setOnClickListener(MainClickListener(this, 9))
        findViewById<View>(R.id.duaButton).setOnClickListener(MainClickListener(this, 11))
        findViewById<View>(R.id.previousPageButton).setOnClickListener(MainClickListener(this, 12))
        findViewById<View>(R.id.audioOptionsButton).setOnClickListener(MainClickListener(this, 13))
        // BIND_AUTO_CREATE starts the playback service if needed; until onServiceConnected runs,
        // audioPlayer is the idle placeholder created at its declaration.
        bindService(Intent(this, AudioPlayer::class.java), playerServiceConnection, Context.BIND_AUTO_CREATE)

        // The saved last ayah decides the first page shown.
        // Ayah.surah is the ayah's surah and Ayah.page its mushaf page.
        val ayah = SettingsManager.Quran.currentAyah
        // An ayah with no page opens the reader at the first page.
        currentPage = ayah.page ?: pages[0]
        // Jumps without animation, so no scroll callbacks fire for the pages in between.
        viewPager.setCurrentItem(pages.indexOf(currentPage), false)
        updateSliderToPage()

        // Posting runs these tasks after onCreate returns. The savedInstanceState check keeps them
        // from running again after a recreate, such as the one that follows a settings change.
        if (savedInstanceState == null) Handler(Looper.getMainLooper()).post(MainActivityTask(this, 9))
        // What's new, once per version, for readers past the first-run walkthrough.
        if (savedInstanceState == null && SettingsManager.General.isWalkthroughShown()) Handler(Looper.getMainLooper()).post(MainActivityTask(this, 6))
        // The policy, once, on the first start.
        if (savedInstanceState == null && !SettingsManager.General.isPolicyShown()) Handler(Looper.getMainLooper()).post(MainActivityTask(this, 5))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means a later handleIntent(intent), such as the one in
        // onServiceConnected, reads this newest intent.
        setIntent(intent)
        handleIntent(intent)
    }

    /** The extras LaunchActivity, notifications, shortcuts and the download list send. */
    fun handleIntent(intent: Intent) {
        // The intent's action string is matched against each ShortcutAction's actionId; the action
        // is posted so it runs after the current lifecycle call returns.
        ShortcutAction.values().firstOrNull { it.actionId == intent.action }?.let {
            Handler(Looper.getMainLooper()).post { handlePlayerAction(it) }
        }
        if (intent.hasExtra("idAyah")) {
            // The default of 0 only applies if the extra disappears; getAyah returning null means
            // nothing happens.
            AyahStore.getAyah(intent.getIntExtra("idAyah", 0))?.let { ayah ->
                navigateToPage(ayah.page!!, false, true, MainActivityLoadAction(this, ayah))
            }
        }
        if (intent.getBooleanExtra("PlayAudioPart", false)) {
            val surah = SurahLoader.surahs.firstOrNull { it.index == intent.getIntExtra("net.cyteria.quran_persian.SurahId", -1) }
            if (surah != null) {
                pendingRecitationId = intent.getIntExtra("RECITATION_ID", -1)
                // Plays the whole surah from its first ayah in Original mode, whatever mode was
                // last used.
                playAyah(surah.ayahs.first(), AudioPlayer.PlaybackRange.Surah, DisplayMode.Original)
            }
        }
        if (intent.getIntExtra("Review", 0) == 1) AppRater.launchReview(this)
        // Removing the extras and clearing the action stops the same intent from navigating,
        // playing or prompting a second time when it is handled again, for example on a later
        // service connection.
        intent.removeExtra("idAyah")
        intent.removeExtra("PlayAudioPart")
        intent.removeExtra("Review")
        intent.action = null
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // Index and search send back the same extras, so both end in openResult.
            INDEX_REQUEST_CODE, SEARCH_REQUEST_CODE -> data?.let { openResult(it) }
            // The recreate rebuilds the screen with the new settings; savedInstanceState is then
            // non-null, so the start-up tasks in onCreate do not run again.
            SETTINGS_REQUEST_CODE -> recreate()
            INITIAL_DOWNLOAD_REQUEST_CODE -> if (walkthroughPending) openWalkthrough()
        }
    }

    /** An ayah, note, surah, hizb, juz or page chosen in the index or in search. */
    private fun openResult(data: Intent) {
        // Tries three extras in order and keeps the first ayah it finds: an Ayah, a Quran_Element
        // that is an Ayah, or a note whose tafsirId is looked up as an ayah id.
        val ayah: Ayah? = data.getParcelableExtra("net.cyteria.quran_persian.Ayah")
            ?: (data.getParcelableExtra<android.os.Parcelable>("net.cyteria.quran_persian.Quran_Element") as? Ayah)
            ?: data.getParcelableExtra<app.model.ParcelableTafsirNote>("net.cyteria.quran_persian.Note")?.let { note -> AyahStore.getAyah(note.tafsirId) }
        when {
            // IntentBookmarkCheck also gets the result intent, so the completion can read the
            // other extras once the page is shown.
            ayah != null -> navigateToPage(ayah.page!!, false, true, IntentBookmarkCheck(data, this, ayah))
            data.hasExtra("net.cyteria.quran_persian.SurahId") -> {
                // Each fallback id defaults to 1; an id with no matching surah, hizb, juz or page
                // leaves the reader where it is.
                val id = data.getIntExtra("net.cyteria.quran_persian.SurahId", 1)
                SurahLoader.surahs.firstOrNull { it.id == id }?.let { showAyah(it.ayahs.first()) }
            }
            data.hasExtra("net.cyteria.quran_persian.HizbId") -> {
                val id = data.getIntExtra("net.cyteria.quran_persian.HizbId", 1)
                HizbLoader.hizbs.firstOrNull { it.id == id }?.let { showAyah(it.ayahs.first()) }
            }
            data.hasExtra("net.cyteria.quran_persian.JuzId") -> {
                val id = data.getIntExtra("net.cyteria.quran_persian.JuzId", 1)
                JuzLoader.juzs.firstOrNull { it.id == id }?.let { showAyah(it.ayahs.first()) }
            }
            data.hasExtra("net.cyteria.quran_persian.PageId") -> {
                val id = data.getIntExtra("net.cyteria.quran_persian.PageId", 1)
                // A page opens with no completion, so no ayah is highlighted or made current.
                PageStore.pages.firstOrNull { it.id == id }?.let { navigateToPage(it) }
            }
        }
    }

    private fun showAyah(ayah: Ayah) {
        // force is true, so the completion runs even when the pager already shows the page.
        navigateToPage(ayah.page!!, false, true, MainActivityLoadAction(this, ayah))
    }

    /**
     * Moves the pager to page. The completion runs once the page's fragment is in place: at once
     * when the pager already shows it, else after the scroll (MainActivityTask 21).
     */
    fun navigateToPage(page: Page, smoothScroll: Boolean = false, force: Boolean = false, completion: ((Boolean) -> Unit)? = null) {
        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        val position = PageStore.pages.indexOf(page)
        // A page not in PageStore.pages (indexOf gives -1) is ignored before any state changes.
        if (position < 0) return
        // A jump (not a swipe) leaves a page the previous-page button returns to.
        if (page != currentPage) {
            SettingsManager.Quran.previousPageCache = currentPage
            SettingsManager.Quran.previousPageUserData = currentPage.number
        }
        currentPage = page
        // The completion only runs at once when the pager sits at this position and its fragment
        // already exists; otherwise the adapter holds it until the page loads.
        if (viewPager.currentItem == position && currentPageFragment != null) {
            completion?.invoke(force)
        } else {
            // The assignment replaces any completion still waiting from an earlier call, so only
            // the latest one runs.
            pagerAdapter.onBoolChanged = completion
            viewPager.setCurrentItem(position, smoothScroll)
        }
        // The slider is synced even when no scroll was needed.
        updateSliderToPage()
    }

    fun updateSliderToPage() {
        // updatePageInfo reads this back as pages[value - 1], so the round trip only holds while
        // each page's index equals its list position plus one.
        findViewById<Slider>(R.id.slider).value = currentPage.index.toFloat()
    }

    /** The page the slider points at, shown while it is dragged. */
    fun updatePageInfo() {
        // The slider value is 1-based: a value of 3.0 shows pages[2].
        val page = PageStore.pages[findViewById<Slider>(R.id.slider).value.toInt() - 1]
        findViewById<LinearLayout>(R.id.pageInfoView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.pageInfoTextView).text = getString(R.string.Page, page.index)
        // A page with no ayahs, or an ayah with no surah, gets an empty subtitle.
        findViewById<TextView>(R.id.pageInfoSubtitleTextView).text = page.ayahs.firstOrNull()?.surah?.name ?: ""
    }

    fun showPlayerSliderInfo() {
        val info = findViewById<LinearLayout>(R.id.playerSliderThumbInfoView)
        info.visibility = View.VISIBLE
        info.alpha = 1f
        findViewById<TextView>(R.id.playerSliderThumbTextView).text =
            getString(R.string.LocaleNumber, findViewById<Slider>(R.id.playerSlider).value.toInt())
        // Cancels the pending hide so the thumb info stays visible while the player slider is
        // being dragged.
        cancelHideTimer()
    }

    /** Highlights ayah on the fragment that shows its page. */
    fun showAyahInFragments(ayah: Ayah, playState: PlayState) {
        for (fragment in pagerFragments) {
            // The fragment showing the ayah's page highlights it by its numberInJuz; every other
            // fragment refreshes to drop an older highlight.
            if (fragment.page == ayah.page) {
                fragment.highlightAyah(ayah.numberInJuz, playState, false)
            } else {
                fragment.refreshHighlights()
            }
        }
    }

    fun playAyahs(ayahs: List<Ayah>, playState: PlayState) {
        // Only the first ayah is highlighted; an empty list changes nothing.
        ayahs.firstOrNull()?.let { showAyahInFragments(it, playState) }
    }

    fun playAyah(ayah: Ayah, range: AudioPlayer.PlaybackRange, mode: DisplayMode) {
        // Mode, range, sequence and limit are all set before start, so start plays with them.
        pendingDisplayMode = mode
        SettingsManager.Player.setLastPlayingMode(mode)
        audioPlayer.changePlaybackRange(range)
        audioPlayer.changePlaybackSequence(SettingsManager.Player.repeatRange)
        audioPlayer.sequenceLimit = SettingsManager.Player.repeatRangeCount
        try {
            // The tracks are built from the current settings at each start, so a settings change
            // takes effect on the next play.
            audioPlayer.start(playbackTracks(mode), ayah)
        } catch (e: AudioPlayer.PlaybackError) {
            // The player throws (an Error) when it can neither find nor fetch a part it needs.
            onLoadError(audioPlayer, e)
            return
        }
        // Highlighting and the button update only happen after start succeeds; a PlaybackError
        // returns before them.
        showAyahInFragments(ayah, PlayState.Play)
        updatePlayPauseButtons()
    }

    fun onRepetitionStarted(player: AudioPlayer, count: Int, ayahs: List<Ayah>, recitation: Recitation) {
        playAyahs(ayahs, PlayState.Play)
    }

    /**
     * The tracks a playback plays, from the player settings: the chosen recitation (Original), the
     * chosen audio translation (Translation) or both (Hybrid), each with the repeat count, speed,
     * pause after each ayah and the sajdah dua.
     */
    fun playbackTracks(mode: DisplayMode): List<Track> {
        val player = SettingsManager.Player
        // Hybrid yields two tracks, the recitation before the audio translation, and each is
        // paired with its own playback rate.
        val recitations = when (mode) {
            DisplayMode.Original -> listOf(player.currentRecitation to player.playbackRate)
            DisplayMode.Translation -> listOf(player.currentRecitationTranslation to player.translationPlaybackRate)
            DisplayMode.Hybrid -> listOf(player.currentRecitation to player.playbackRate,
                player.currentRecitationTranslation to player.translationPlaybackRate)
        }
        return recitations.map { (recitation, rate) ->
            Track(recitation, player.repeatCount, rate).apply {
                // Segments go in a fixed order, the sajdah dua before the silence; with both
                // options on, each track gets [Verse, Silence].
                if (player.isPlayDuaForSajdah) segments.add(Track.Segment.Verse)
                if (player.pauseDuration != Track.Segment.PauseDuration.Zero) segments.add(Track.Segment.Silence(player.pauseDuration))
            }
        }
    }

    /**
     * Forwards to onRepetitionStarted, which highlights the first of the given ayahs.
     */
    override fun onAyahStarted(player: AudioPlayer, index: Int, ayahs: List<Ayah>, recitation: Recitation) =
        onRepetitionStarted(player, index, ayahs, recitation)

    override fun onAyahSelected(player: AudioPlayer, ayah: Ayah, recitation: Recitation) = playAyahs(listOf(ayah), PlayState.Play)
    override fun onPlaybackStarted(player: AudioPlayer) = updatePlayerControls()
    override fun onPlaybackStopped(player: AudioPlayer) {
        // updateFragmentsPlayback sees the Stopped state and clears the highlights on every page.
        updatePlayerControls()
        updateFragmentsPlayback()
    }
    /**
     * Stream, load, network and decode errors only refresh the controls; none of them opens a
     * dialog.
     */
    override fun onStreamError(player: AudioPlayer, error: Error?) = updatePlayerControls()
    override fun onLoadError(player: AudioPlayer, error: Error?) = updatePlayerControls()
    override fun onPlaybackPaused(player: AudioPlayer) {}
    override fun onPlaybackCompleted(player: AudioPlayer) {}
    override fun onProgressUpdate(player: AudioPlayer, position: Double, duration: Double) {}
    override fun onDownloadProgress(player: AudioPlayer, progress: DownloadProgress) {}
    override fun onNetworkError(player: AudioPlayer, error: Error?) = updatePlayerControls()
    override fun onDecodeError(player: AudioPlayer, error: Error?) = updatePlayerControls()

    fun handlePlayerAction(action: ShortcutAction) {
        when (action) {
            // Resumes from the last played ayah in the last mode, rather than from the current
            // ayah as togglePlayback does.
            ShortcutAction.Play -> playAyah(SettingsManager.Player.lastPlayedAyah, defaultPlayerState, SettingsManager.Player.lastPlayingMode)
            ShortcutAction.Pause -> audioPlayer.togglePlayPause()
            ShortcutAction.Index -> openIndexActivity(null, null)
            ShortcutAction.Search -> MainClickListener(this, 5).onClick(findViewById(R.id.searchButton))
            ShortcutAction.Favorites -> openIndexActivity(2, null)
        }
    }

    fun togglePlayback() {
        // A stopped player starts a new playback from the current ayah; any other state just
        // toggles the one already running.
        if (audioPlayer.state == AudioPlayer.PlaybackState.Stopped) {
            playAyah(SettingsManager.Quran.currentAyah, defaultPlayerState, pendingDisplayMode)
        } else {
            audioPlayer.togglePlayPause()
        }
        updatePlayPauseButtons()
    }

    fun updatePlayPauseButtons() {
        playPauseButton.setImageResource(
            if (audioPlayer.state == AudioPlayer.PlaybackState.Playing) R.drawable.ic_pause_small else R.drawable.ic_play_small)
    }

    fun updateStopControls() {
        // The player bar hides, with animation, exactly when playback is stopped.
        hidePlayerControls(audioPlayer.state == AudioPlayer.PlaybackState.Stopped, true)
    }

    fun updatePlayerControls() {
        updatePlayPauseButtons()
        updateStopControls()
        findViewById<PlayerControllerView>(R.id.playerControllerView).apply {
            updateControls()
            updateRepeatCountText()
            updateRepeatRangeText()
        }
    }

    fun updateFragmentsPlayback() {
        val ayahs = audioPlayer.currentAyahs()
        // A player with no current ayahs is treated as stopped, so the highlights are cleared.
        if (audioPlayer.state == AudioPlayer.PlaybackState.Stopped || ayahs == null) {
            pagerFragments.forEach { it.refreshHighlights() }
        } else {
            playAyahs(ayahs, PlayState.Play)
        }
    }

    fun setPlayButtonVisible(visible: Boolean) {
        // INVISIBLE keeps the button's layout space, so nearby views do not shift.
        playPauseButton.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun hidePlayerControls(hidden: Boolean, animated: Boolean) {
        val controller = findViewById<PlayerControllerView>(R.id.playerControllerView)
        // Visibility only changes when the fade ends, so GONE does not cut the fade short; with
        // animated false the duration is 0 and the change applies at once.
        controller.animate().alpha(if (hidden) 0f else 1f).setDuration(if (animated) 300L else 0L)
            .withEndAction { controller.visibility = if (hidden) View.GONE else View.VISIBLE }
    }

    /** Hides the bottom panel and the pages' top bars, or shows them again. */
    fun hideBottomPanel(hidden: Boolean) {
        isBottomPanelHidden = hidden
        // Only the alpha is animated; the panel's visibility never changes here.
        findViewById<View>(R.id.bottomPanel).animate().alpha(if (hidden) 0f else 1f).setDuration(300)
        for (fragment in pagerFragments) {
            if (hidden) fragment.hideTopBar(true) else fragment.showTopBar(true)
        }
    }

    fun scheduleHideControls() {
        // Cancelling first keeps only one hide pending; ShowResultTimerTask fires 4000 ms later on
        // the timer's thread.
        cancelHideTimer()
        hideTimer = Timer().also { it.schedule(ShowResultTimerTask(this), 4000) }
    }

    fun scheduleShowControls() {
        // As with the hide timer, only the latest show request stays pending; it fires after 300
        // ms.
        stopTimer()
        showTimer = Timer().also { it.schedule(ResumeTimerTask(this), 300) }
    }

    fun cancelHideTimer() {
        hideTimer?.cancel()
        hideTimer = null
    }

    fun stopTimer() {
        showTimer?.cancel()
        showTimer = null
    }

    /**
     * No cache is involved: each call is a plain findViewById.
     */
    fun findCachedView(id: Int): View = findViewById(id)

    /** The reader's own play button; the player bar holds its own under the same id. */
    private val playPauseButton: ImageButton
        get() = findViewById<View>(R.id.playbackButtons).findViewById(R.id.playPauseButton)

    fun forEachView(view: View, action: (View) -> Unit) {
        // Depth-first: the action runs on a parent before any of its children, then on each
        // child's subtree in child order.
        action(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) forEachView(view.getChildAt(i), action)
        }
    }

    fun setLastMenuAnchorView(view: LinearLayout?) {
        anchorView = view
    }

    fun loadAudioSegments() {
        // Loads segments only for the current ayah's page and the current recitation; page!!
        // throws if that ayah has no page.
        net.cyteria.quran.store.AudioSegmentLoader.loadSegments(SettingsManager.Quran.currentAyah.page!!, listOf(SettingsManager.Player.currentRecitation))
    }

    fun openIndexActivity(tabIndex: Int?, subIndex: Int?) {
        val intent = Intent(this, IndexActivity::class.java)
        // Each extra is only added when given; the result comes back to onActivityResult under
        // INDEX_REQUEST_CODE and then to openResult.
        tabIndex?.let { intent.putExtra("indexTabIndex", it) }
        subIndex?.let { intent.putExtra("indexTabSubIndex", it) }
        startActivityForResult(intent, INDEX_REQUEST_CODE)
    }

    fun openAudioOptions(toggledItem: AudioOptionsFragment.OptionKey?) {
        val intent = Intent(this, BottomSheetActivity::class.java)
        // The cast picks the Parcelable overload of putExtra for the sheet type.
        intent.putExtra("viewType", BottomSheetActivity.SheetType.AudioOptions as android.os.Parcelable)
        toggledItem?.let { intent.putExtra("toggledItem", it as android.os.Parcelable) }
        startActivity(intent)
    }

    fun openRecitationPicker(kinds: Set<Recitation.Kind>, selected: Set<Recitation>, then: () -> Unit) {
        val intent = Intent(this, BottomSheetActivity::class.java)
        // Any set containing the Translation kind opens the translation picker; every other set
        // opens the Quran picker.
        val type = if (kinds.contains(Recitation.Kind.Translation)) BottomSheetActivity.SheetType.TranslationRecitationPicker
            else BottomSheetActivity.SheetType.QuranRecitationPicker
        intent.putExtra("viewType", type as android.os.Parcelable)
        // The ids of recitations already chosen are sent so the picker can leave them out.
        intent.putIntegerArrayListExtra("excludedRecitations", ArrayList(selected.map { it.id }))
        startActivity(intent)
        // then runs as soon as the picker is launched, not when it closes, because startActivity
        // returns at once.
        then()
    }

    fun openPolicy() {
        // Marked as shown before opening, so the start-up check in onCreate does not show it
        // again.
        SettingsManager.General.setPolicyShown(true)
        openAppBar(AppBarActivity.ViewType.Policy)
    }

    fun openWalkthrough() {
        // Once the walkthrough is marked as shown, the what's-new task in onCreate runs on later
        // fresh starts.
        walkthroughPending = false
        SettingsManager.General.setWalkthroughShown(true)
        // Type 1 is the first-run tour; AppBarActivity reads a missing type as 0, the help pages.
        openAppBar(AppBarActivity.ViewType.Walkthrough, 1)
    }

    private fun openAppBar(viewType: AppBarActivity.ViewType, walkthroughType: Int? = null) {
        val intent = Intent(this, AppBarActivity::class.java)
        intent.putExtra("viewType", viewType as android.os.Parcelable)
        walkthroughType?.let { intent.putExtra("WALKTHROUGH_TYPE", it) }
        startActivity(intent)
    }

    fun showInitialDownloadPrompt() {
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setMessage(R.string.Main_Alert_InitialDownload_Message)
            .setPositiveButton(R.string.Main_Alert_InitialDownload_OK, app.quran.ui.DownloadDialogListener(this, 0))
            .setNegativeButton(R.string.Main_Alert_InitialDownload_Cancel, app.quran.ui.DownloadDialogListener(this, 1))
            .show()
    }

    fun showDownloadFailedDialog() {
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setMessage(R.string.Main_Alert_DownloadFailed)
            .setPositiveButton(R.string.Main_Alert_OK, null)
            .show()
    }

    fun cancelDownloads() {
        // The HUD is dismissed and dropped before the downloads are cleared, so no progress is
        // shown for downloads that are gone.
        progressHud?.dismiss()
        progressHud = null
        net.cyteria.quran.store.DownloadManager.clearAll()
    }

    fun prepareAudioExtraction(range: net.cyteria.quran.store.AyahRange, types: Set<net.cyteria.quran.other.ResourceType>) {
        // The range's recitation and/or audio translation, joined into one MP3 and shared; one export at a time.
        if (net.cyteria.quran.App.recitationState?.exporting == true) return
        val exporter = app.audio.Mp3Exporter()
        exporter.ayahRange = range
        exporter.settings = AudioExportCallback(this)
        // The exporter is stored where the exporting check above reads it on the next call.
        net.cyteria.quran.App.recitationState = exporter
        exporter.export(exportRecitations(types))
    }

    /**
     * Only the Quran and Translation types map to a recitation, and other types are dropped;
     * {Quran, Translation} gives the current recitation and then the current translation
     * recitation.
     */
    private fun exportRecitations(types: Set<ResourceType>) = types.mapNotNull { when (it) {
        ResourceType.Quran -> SettingsManager.Player.currentRecitation
        ResourceType.Translation -> SettingsManager.Player.currentRecitationTranslation
        else -> null
    } }

    /** A bookmark or note of an ayah changed: the pages show the ayahs' new states. */
    val storeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            for (fragment in pagerFragments) {
                // A fragment whose view is null has nothing to update and is skipped.
                if (fragment.view == null) continue
                fragment.loadFavouriteAyahs()
                fragment.loadNotedAyahs()
                fragment.updateBookmarkButton()
                fragment.refreshHighlights()
            }
        }
    }

    /**
     * The ayah menu: a balloon at the ayah with a grid of its actions. Each item's id is its
     * action in handleMenuAction; bookmark and favourite offer to take back what is set.
     */
    fun showAyahMenu(ayah: Ayah, anchor: View) {
        // MenuBuilder only serves as an item container here; the items are read out of it and
        // shown in a grid, not as a platform menu.
        val menu = MenuBuilder(this)
        val bookmarked = BookmarkStore.isAyahBookmarked(ayah)
        val favourite = BookmarkStore.isAyahFavourite(ayah)
        // Each item's id (0 to 8) is the case that handles it in handleMenuAction; its order
        // equals its id, so the grid shows items in that order.
        menu.add(0, 0, 0, if (bookmarked) R.string.ActionSheet_Items_RemoveBookmark else R.string.ActionSheet_Items_Bookmark)
            .setIcon(if (bookmarked) R.drawable.ic_bookmark_remove else R.drawable.ic_bookmark_add)
        menu.add(0, 1, 1, if (favourite) R.string.ActionSheet_Items_RemoveFavourite else R.string.ActionSheet_Items_Favourite)
            .setIcon(if (favourite) R.drawable.ic_star else R.drawable.ic_star_o)
        menu.add(0, 2, 2, R.string.ActionSheet_Items_Note).setIcon(R.drawable.ic_sticky_note_80px)
        menu.add(0, 3, 3, R.string.ActionSheet_Items_Translation).setIcon(R.drawable.ic_quran_small_3)
        menu.add(0, 4, 4, R.string.ActionSheet_Items_Tafsir).setIcon(R.drawable.ic_quran_small_3)
        menu.add(0, 5, 5, R.string.ActionSheet_Items_Share)
        menu.add(0, 6, 6, R.string.ActionSheet_Items_ShareAudio)
        menu.add(0, 7, 7, R.string.ActionSheet_Items_Play).setIcon(R.drawable.ic_play_small)
        menu.add(0, 8, 8, R.string.ActionSheet_Items_PlayRange).setIcon(R.drawable.ic_play_small)
        // Collects the items in menu order for the grid adapter.
        val items = (0 until menu.size()).map { menu.getItem(it) }
        val balloon = MenuBalloonFactory(1f).create(this, this)
        val gridView = balloon.getContentView().findViewById<GridView>(R.id.gridView)
        gridView.adapter = MenuItemAdapter(this, items, 3)
        // The listener gets the ayah and the balloon, so one tap can run the action and close the
        // balloon.
        gridView.onItemClickListener = MenuItemClickListener(this, gridView, ayah, balloon)
        anchorView = anchor
        balloon.showAlignBottom(anchor)
    }

    fun handleMenuAction(item: android.view.MenuItem, ayah: Ayah) {
        // Every action first makes the tapped ayah the current one.
        SettingsManager.Quran.currentAyahId = ayah.id
        // A one-ayah range, used by the share items 5 and 6 as their starting range.
        val range = AyahRange().apply { fromAyah = ayah; toAyah = ayah }
        when (item.itemId) {
            0 -> toggleAyahBookmark(ayah, BookmarkType.Bookmark)
            1 -> toggleAyahBookmark(ayah, BookmarkType.Favourite)
            // The note sheet gets the ayah id as param1.
            2 -> NoteFragment().apply { arguments = Args().apply { putInt("param1", ayah.id) } }
                .show(supportFragmentManager, "NoteFragment")
            3 -> app.ui.TranslationFragment().apply { arguments = Args().apply { putInt("param1", ayah.id); putBoolean("param4", true) } }
                .show(supportFragmentManager, "TranslationFragment")
            4 -> startActivity(Intent(this, TafsirActivity::class.java).putExtra("idAyah", ayah.id))
            5 -> AyahRangeSelectorFragment.newInstance(TextAudioMode.Text, range, emptySet(), 0)
                .show(supportFragmentManager, "AyahRangeSelectorFragment")
            6 -> AyahRangeSelectorFragment.newInstance(TextAudioMode.Audio, range, setOf(ResourceType.Quran), 0)
                .show(supportFragmentManager, "AyahRangeSelectorFragment")
            // Plays the ayah in the pending mode; see DisplayMode for the id + 1 mapping.
            7 -> AyahActionTask(this, ayah, pendingDisplayMode.id + 1).run()
            // param2 and param3 are both the ayah id, so the range picker opens on that single
            // ayah.
            8 -> app.ui.AyahRangeSelectorFragment2().apply { arguments = Args().apply { putInt("param2", ayah.id); putInt("param3", ayah.id) } }
                .show(supportFragmentManager, "AyahRangeSelectorFragment2")
        }
    }

    /** Back closes an open note (NoteFragment closes itself this way after a delete), else leaves the reader. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        (supportFragmentManager.findFragmentByTag("NoteFragment") as? NoteFragment)?.dismiss() ?: super.onBackPressed()
    }

    /** Sets the ayah's bookmark (or favourite), or takes it back when it is set. */
    fun toggleAyahBookmark(ayah: Ayah, type: BookmarkType) {
        // The match needs both the ayah and the type, so a bookmark and a favourite on the same
        // ayah toggle on their own.
        val existing = BookmarkStore.getAyahBookmarks().firstOrNull { it.idAyah == ayah.id && it.type == type }
        if (existing != null) BookmarkStore.removeAyahBookmark(existing)
        else BookmarkStore.addAyahBookmark(Bookmark(null, type, Date(), ayah.id))
    }

    /** The share picker's range: as text, the range's label, its ayahs and their translation. */
    override fun loadItems(ranges: AyahRange, mode: TextAudioMode, pageFlags: Set<ResourceType>) {
        if (mode == TextAudioMode.Audio) {
            // Audio the device lacks is downloaded first (after the save-permanently question),
            // with the HUD; the export follows once the download reports.
            val recitations = exportRecitations(pageFlags)
            val group = app.quran.AyahGroup(ranges.groupId, ranges.getAyahs())
            // When every part of the chosen audio is already on the device, the export starts at
            // once with no download.
            if (net.cyteria.quran.store.ContentManager.getTotalRecitationSize(recitations, group, true, false).isComplete()) {
                prepareAudioExtraction(ranges, pageFlags)
            } else {
                // RestoreStateAction takes the same range and types, so the export can resume with
                // them once the download ends.
                val download = StartDownloadAction(group, recitations, false, false, this, RestoreStateAction(this, ranges, pageFlags), ranges, pageFlags)
                DownloadPermissionWrapper(download, this).invoke()
            }
            return
        }
        val translation = SettingsManager.Translations.currentTranslation
        // The text is the label, a blank line, then each ayah's original text with its translation
        // on the next line; two ayahs give "Label\n\nA1\nT1\nA2\nT2".
        val text = ranges.getLabel() + "\n\n" + ranges.getAyahs().joinToString("\n") { ayah ->
            ayah.originalText + "\n" + ayah.getTranslationText(translation)
        }
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, ranges.getLabel()).putExtra(Intent.EXTRA_TEXT, text)
        // The chooser has an empty title.
        startActivity(Intent.createChooser(share, ""))
    }

    /** The play picker's range: played from its first ayah to its last. */
    override fun onStoreChanged(range: AyahRange) {
        // Plays from the range's first ayah and stops after its last.
        playAyah(range.fromAyah, AudioPlayer.PlaybackRange.ToAyah(range.toAyah), pendingDisplayMode)
    }

    // ReaderCallbacks: the page fragment's buttons and taps.

    /** The page's style button: mushaf image and translation list take turns. */
    override fun onDismiss() {
        // Sets the adapter's style, then broadcasts the new style's value so the page fragments
        // can switch their views.
        val style = if (pagerAdapter.viewStyle == ViewType.Mushaf) ViewType.Translation else ViewType.Mushaf
        pagerAdapter.viewStyle = style
        val intent = Intent(app.audio.AppNotifications.pageStyleChangedNotification)
        intent.putExtra("pageViewStyle", style.value)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /** The rotate button. */
    override fun onStart2() {
        MainActivityTask(this, 13).run()
    }

    /** The surah button opens the surah list. */
    override fun onRefresh() {
        openIndexActivity(0, 0)
    }

    /** The page number opens the go-to-page dialog. */
    override fun onResume3() {
        val dialog = GoToPageDialog()
        // Setting the listener sends the chosen page number back to onPageSelected.
        dialog.pageListener = this
        dialog.show(supportFragmentManager, "GoToPageDialog")
    }

    /** The hizb button opens the hizb list. */
    override fun onSelect() {
        // Opens the index on tab 0 with sub-index 1, where onRefresh uses sub-index 0.
        openIndexActivity(0, 1)
    }

    /** A tap on the page shows or hides the panels. */
    override fun onClose() {
        // Flips the panels using isBottomPanelHidden, which hideBottomPanel keeps up to date.
        hideBottomPanel(!isBottomPanelHidden)
    }

    override fun onStop3() {
        hideBottomPanel(true)
    }

    /** A tapped ayah overlay: the ayah becomes current. */
    override fun onItemChanged(index: Int, page: PageFragment?) {
        // A missing fragment ends the tap handling; index is an ayah's numberInJuz on that
        // fragment's page.
        val fragment = page ?: return
        fragment.updateAyahBackgrounds(listOf(index))
        // The overlay is highlighted in the Normal state, not Play, since nothing starts playing.
        fragment.highlightAyah(index, PlayState.Normal, true)
        // The current ayah only changes when the page has an ayah with that number.
        fragment.page.ayahs.firstOrNull { it.numberInJuz == index }?.let { SettingsManager.Quran.currentAyahId = it.id }
        val ayah = fragment.page.ayahs.firstOrNull { it.numberInJuz == index } ?: return
        // The menu anchors at the glyph layout tagged with the same number; if there is none, no
        // menu opens.
        fragment.glyphLayouts.firstOrNull { it.tag == index }?.let { showAyahMenu(ayah, it) }
    }

    /** A long-pressed ayah: it becomes current and its menu anchors at its bounds. */
    override fun onBindItem(ayah: Ayah?, rect: Rect?, page: PageFragment?, view: View?) {
        // A null ayah is ignored; with a null view the ayah still becomes current, but no menu
        // opens.
        ayah ?: return
        SettingsManager.Quran.currentAyahId = ayah.id
        anchorView = view
        view?.let { showAyahMenu(ayah, it) }
    }

    override fun onZoomChanged() {
        hideBottomPanel(true)
    }

    override fun onPageSelected(page: Int) {
        // Turns a 1-based page number into a list position: page 1 is pages[0].
        navigateToPage(PageStore.pages[page - 1])
    }

    /** Touch exploration turned on or off: each page builds or leaves its accessible web view. */
    private val touchExplorationListener = app.quran.ui.TouchExplorationListener(this)

    override fun onStart() {
        super.onStart()
        // Added in onStart and removed in onStop, so the listener is only registered while the
        // reader is visible.
        extensions.accessibilityManager(this).addTouchExplorationStateChangeListener(touchExplorationListener)
    }

    override fun onStop() {
        super.onStop()
        extensions.accessibilityManager(this).removeTouchExplorationStateChangeListener(touchExplorationListener)
    }

    /**
     * Used both to bind and to unbind the download service; the same instance must go to both
     * calls.
     */
    private val downloadServiceConnection = PageChangeCallback()

    /** Binding the playback service hands out its player; the player bar shows nothing until then. */
    private val playerServiceConnection = object : android.content.ServiceConnection {
        override fun onServiceConnected(name: android.content.ComponentName, binder: android.os.IBinder) {
            // The binder is cast to PlayerBinder; a null player there throws.
            audioPlayer = (binder as net.cyteria.quran.other.AudioPlaybackService.PlayerBinder).player!!
            // The player bar and this activity share one player, and setting the delegate sends
            // its callbacks to the overrides above.
            findViewById<PlayerControllerView>(R.id.playerControllerView).audioPlayer = audioPlayer
            audioPlayer.delegate = this@MainActivity
            // The intent is handled once the player is bound, so a play it asks for runs on the service's player.
            handleIntent(intent)
        }

        // A disconnect does nothing, so audioPlayer keeps pointing at the last player the service
        // handed out.
        override fun onServiceDisconnected(name: android.content.ComponentName?) {}
    }

    override fun onDestroy() {
        // The receiver is unregistered, both services unbound and both timers cancelled before
        // super.onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(storeReceiver)
        unbindService(downloadServiceConnection)
        unbindService(playerServiceConnection)
        cancelHideTimer()
        stopTimer()
        super.onDestroy()
    }

    companion object {
        /**
         * onActivityResult switches on these codes; SEARCH_REQUEST_CODE and
         * INITIAL_DOWNLOAD_REQUEST_CODE only arrive from requests started outside this class.
         */
        const val INDEX_REQUEST_CODE = 1
        const val SEARCH_REQUEST_CODE = 2
        const val INITIAL_DOWNLOAD_REQUEST_CODE = 6
        const val SETTINGS_REQUEST_CODE = 7

        /** Asks once whether downloaded audio is kept; each answer runs its action. */
        fun showSavePermanentlyDialog(activity: MainActivity, onYes: () -> Unit, onNo: () -> Unit) {
            // Marked as shown before the dialog appears, so the question counts as asked even if
            // the dialog is never answered; setCancelable(false) means only one of the two buttons
            // closes it.
            SettingsManager.Download.setSavePermanentlyAskShown(true)
            AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setMessage(R.string.Main_Alert_SavePermanently_Message)
                .setPositiveButton(R.string.Main_Alert_SavePermanently_Yes) { _, _ -> onYes() }
                .setNegativeButton(R.string.Main_Alert_SavePermanently_No) { _, _ -> onNo() }
                .setCancelable(false)
                .show()
        }

        /** Tells where the choice can be changed later, then runs onDone. */
        fun showSavePermanentlyAlert(activity: MainActivity, onDone: () -> Unit) {
            // onDone runs on OK and on cancel alike, so the flow goes on however the alert is
            // closed.
            AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setMessage(R.string.Main_Alert_SavePermanently_Settings)
                .setPositiveButton(R.string.Main_Alert_OK) { _, _ -> onDone() }
                .setOnCancelListener { onDone() }
                .show()
        }
    }
}
