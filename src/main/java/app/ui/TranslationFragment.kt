/*
 * Shows one ayah in a dialog fragment, as its original Arabic text or as the text of a chosen
 * translation, with previous/next navigation and single-ayah audio playback. onCreate resolves the
 * ayah, the Arabic flag, the bottom-bar flag and the translation from the arguments, and an ayah
 * id saved in the instance state overrides the argument. Once the activity is created, updateText
 * renders the styled text and updateNavigation sets the title and arrow states; each arrow
 * listener changes the ayah and reruns both. The fragment sets itself as the AudioPlayer delegate
 * only when play is pressed, and most player callbacks fill, show or hide playProgressView. Views
 * are read through findViewCached, whose cache is cleared when the view hierarchy is destroyed.
 */
package app.ui

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import app.audio.AudioPlayerListener
import app.audio.LocaleFormatter
import app.audio.ResourceFunctions as ResourceUtils
import app.model.Translation
import app.quran.Ayah
import app.recitation.Recitation
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.kaopiz.kprogresshud.AppUtils
import app.ui.BaseDialogFragment as BaseFragment
import app.recitation.Track
import download.DownloadProgress
import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan
import net.cyteria.quran.other.AudioPlayer
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.AyahTimingStyles
import net.cyteria.quran.store.ContentManager
import net.cyteria.quran.store.RecitationStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.thirdparty.SegmentedButton
import net.cyteria.quran_persian.R

/**
 * Exposes calendarMode as a call; updateText compares it with 2 and 3 to choose the text size, the
 * extra styling and the bottom-bar rule.
 */
private fun LocaleFormatter.getCalendarMode() = calendarMode

class TranslationFragment : BaseFragment(), AudioPlayerListener {
    companion object {
    }

    /**
     * Must be set by onCreate before onActivityCreated, because updateText and updateNavigation
     * read it straight away.
     */
    lateinit var ayah: Ayah
    private var showArabic = false
    /**
     * Starts as the current translation from settings and is replaced only when the "param3"
     * argument resolves to a timing.
     */
    var translation: Translation = SettingsManager.Translations.instance.currentTranslation
    private var showBottomBar: Boolean = true

    var audioPlayer: AudioPlayer = AudioPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val param1 = it.getInt("param1")
            // Bundle.getInt returns 0 for a missing key, and an id that getAyah cannot resolve
            // falls back to the first ayah in the store.
            ayah = AyahStore.instance.getAyah(param1) ?: AyahStore.instance.ayahs[0]
            showArabic = it.getBoolean("param2")
            showBottomBar = it.getBoolean("param4")
            if (it.containsKey("param3")) {
                val translationID = it.getInt("param3")
                translation = AyahTimingStyles.findTimingById(translationID) ?: translation
            }
        }
        // Applied after the arguments so that an ayah reached with the arrows survives recreation;
        // onSaveInstanceState writes this key.
        savedInstanceState?.let {
            val param1 = it.getInt("param1")
            ayah = AyahStore.instance.getAyah(param1) ?: AyahStore.instance.ayahs[0]
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_translation, container, false)
    }

    override fun onDestroy() {
        // Playback is stopped and the delegate detached so that later player callbacks do not
        // reach a destroyed fragment.
        stopAudio()
        audioPlayer.delegate = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy; without clearing, findViewCached would
        // return stale views after the view is recreated.
        clearViewCache()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("param1", ayah.id)
    }


    // MARK: - Play Stuff
    override fun onAyahStarted(
        audioPlayer: AudioPlayer,
        playlistIndex: Int,
        ayahs: List<Ayah>,
        recitation: Recitation
    ) {
    }

    override fun onAyahSelected(audioPlayer: AudioPlayer, ayah: Ayah, recitation: Recitation) {

    }

    override fun onProgressUpdate(audioPlayer: AudioPlayer, elapsedTime: Double, duration: Double) {

    }

    override fun onDownloadProgress(audioPlayer: AudioPlayer, progress: DownloadProgress) {
        val progressView = findViewCached(R.id.playProgressView) as ProgressBar
        // The fraction is scaled to a 0 to 100 bar and truncated, e.g. 0.376 gives 37 and 0.999
        // gives 99.
        progressView.progress = (progress.fraction * 100).toInt()
    }

    override fun onStreamError(audioPlayer: AudioPlayer, throwable: Error?) {
    }

    override fun onLoadError(audioPlayer: AudioPlayer, throwable: Error?) {
        val progressView = findViewCached(R.id.playProgressView) as ProgressBar
        progressView.visibility = View.GONE
    }

    override fun onNetworkError(audioPlayer: AudioPlayer, throwable: Error?) {
        val progressView = findViewCached(R.id.playProgressView) as ProgressBar
        progressView.visibility = View.GONE
        // Only a non-null error stops audio and builds the alert.
        throwable?.let { throwable ->
            stopAudio()
            var message = ResourceUtils.getStringFormatted(R.string.Main_Alert_DownloadFailed_Error)

            // The reachability message replaces the generic download error when ContentManager
            // reports no connection.
            if (!ContentManager.isNetworkConnected()) {
                message = ResourceUtils.getStringFormatted(R.string.Main_Alert_DownloadFailed_NetworkReachability)
            }

            val builder = MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
            builder.setMessage(message)
                .setPositiveButton(ResourceUtils.getStringFormatted(R.string.Main_Alert_DownloadFailed_OK)) { _, _ -> }
            with(AppUtils) { builder.create().styleDialogButtons() }
        }
    }

    override fun onDecodeError(audioPlayer: AudioPlayer, throwable: Error?) {
        val progressView = findViewCached(R.id.playProgressView) as ProgressBar
        progressView.visibility = View.GONE
    }

    override fun onPlaybackStarted(audioPlayer: AudioPlayer) {
        // The progress view is hidden here only if the player already reports Stopped when this
        // callback fires.
        if (audioPlayer.state == AudioPlayer.PlaybackState.Stopped) {
            val progressView = findViewCached(R.id.playProgressView) as ProgressBar
            progressView.visibility = View.GONE
        }
    }

    override fun onPlaybackPaused(audioPlayer: AudioPlayer) {
        val progressView = findViewCached(R.id.playProgressView) as ProgressBar
        progressView.progress = 0
        progressView.visibility = View.VISIBLE
    }

    override fun onPlaybackStopped(audioPlayer: AudioPlayer) {
    }

    override fun onPlaybackCompleted(audioPlayer: AudioPlayer) {
        val progressView = findViewCached(R.id.playProgressView) as ProgressBar
        progressView.progress = 0
        progressView.visibility = View.VISIBLE
    }


    /**
     * Returns the cached view for the id, or on a miss searches the fragment's root view and
     * caches any hit. Misses are not cached, so a later call searches again. It returns null
     * before the view exists, and callers cast the result to non-null types, so they must run only
     * while the view is alive.
     */
    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            val viewParent = this.view
            if (viewParent != null) {
                val subView = viewParent.findViewById<View>(id)
                if (subView != null) {
                    viewCache[id] = subView
                    return subView
                }
            }
            view = null
        }

        return view
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    fun stopAudio() {
        // Calls stop only when the player is not already stopped.
        if (audioPlayer.state == AudioPlayer.PlaybackState.Stopped) return
        audioPlayer.stop()
    }


    fun updateText(transition: Boolean) {

        // The Arabic flag wins over the translation, so the translation is ignored while
        // showArabic is true.
        val text = if (showArabic) ayah.originalText else ayah.getTranslationText(translation)
        val spans = mutableListOf<Any>()

        // The base size feeds the relative span below as textSize / 20: 18 in mode 3 gives 0.9, 20
        // gives 1.0, and the Arabic size of 21 gives 1.05.
        var textSize = if (LocaleFormatter.getCalendarMode() == 3) 18.0f else 20.0f

        // HTML translations are parsed first, and the played-ayah highlighting is applied to the
        // resulting spannable; plain text is wrapped as it is.
        val spannableString = if (!showArabic && translation.format == Translation.TextFormat.Html) {
            val fromHtml = HtmlCompat.fromHtml(text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
            SpannableString(fromHtml).apply {
                AyahTimingStyles.highlightPlayedAyah(this)
            }
        } else {
            SpannableString(text)
        }

        // extra styling for plain-text translations in mode 3
        if (LocaleFormatter.getCalendarMode() == 3 && !showArabic && translation.format == Translation.TextFormat.Plain) {
            AppUtils.highlightAllah(spannableString, requireContext())
        }

        // change font
        val editText = findViewCached(R.id.editText) as TextView
        editText.typeface = LocaleFormatter.Fonts.loadRegularFont()
        // Arabic text gets size 21, is not selectable and gets the Uthmani calligraphy span, which
        // is applied with the size span over the whole text.
        if (showArabic) {
            textSize = 21.0f
            (findViewCached(R.id.editText) as TextView).setTextIsSelectable(false)

            val span: CalligraphyTypefaceSpan = LocaleFormatter.Fonts.uthmanSpan
            spans.add(span)
        }

        // set relSize
        spans.add(RelativeSizeSpan(textSize / 20))

        // setSpans
        spans.forEach { span ->
            spannableString.setSpan(span, 0, spannableString.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // set
        (findViewCached(R.id.editText) as TextView).setText(spannableString)

        val scrollView = findViewCached(R.id.scrollView) as NestedScrollView
        // Resets the scroll so that a newly shown ayah starts at its top.
        scrollView.scrollTo(0, 0)

        // bottom bar visibility
        var hideBoth = true
        // The bottom bar is shown only for translation id 1 in mode 3, or for ids 1, 2, 3 or 5 in
        // mode 2; for example, mode 2 with id 4 keeps it hidden.
        if (LocaleFormatter.getCalendarMode() == 3 && translation.id == 1) {
            hideBoth = false
        } else if (LocaleFormatter.getCalendarMode() == 2 && listOf(1, 2, 3, 5).contains(translation.id)) {
            hideBoth = false
        }

        // These flags hide the bar whatever the mode and translation.
        if (!showBottomBar || showArabic) {
            hideBoth = true
        }

        (findViewCached(R.id.bottomView) as CoordinatorLayout).visibility = if (hideBoth) View.GONE else View.VISIBLE
    }

    /**
     * The views exist at this point, so the first render happens here. The segmented control
     * appears only with at least two timings and only for translations, and it is configured
     * through SegmentedSetupLambda with this fragment.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        updateText(false)
        updateNavigation()

        if (AyahTimingStyles.timings.size >= 2 && !showArabic) {
            (findViewCached(R.id.segmented) as SegmentedButton).visibility = View.VISIBLE

            // set fonts
            (findViewCached(R.id.segmented) as SegmentedButton).setSegmentFont(LocaleFormatter.Fonts.loadFontFromPath())
            (findViewCached(R.id.segmented) as SegmentedButton).setSegmentFontChecked(LocaleFormatter.Fonts.loadFontFromPath())
            (findViewCached(R.id.segmented) as SegmentedButton).setup(SegmentedSetupLambda(this))
        } else {
            (findViewCached(R.id.segmented) as SegmentedButton).visibility = View.GONE
        }

        (findViewCached(R.id.previousButton) as ImageButton).setOnClickListener{
            // At the first ayah previous is null, so the ayah stays the same; updateNavigation
            // also disables and dims this button there.
            ayah = ayah.previous ?: ayah
            updateText(false)
            updateNavigation()
        }
        (findViewCached(R.id.nextButton) as ImageButton).setOnClickListener{
            ayah = ayah.next ?: ayah
            updateText(false)
            updateNavigation()
        }
        (findViewCached(R.id.playButton) as MaterialButton).setOnClickListener{
            (findViewCached(R.id.playProgressView) as ProgressBar).progress = 0
            (findViewCached(R.id.playProgressView) as ProgressBar).visibility = View.VISIBLE

            // play
            audioPlayer.delegate = this@TranslationFragment
            // Playback is limited to a single ayah, starting at the shown ayah with one track
            // built from the current recitation in settings.
            audioPlayer.playbackRange = AudioPlayer.PlaybackRange.Ayah
            audioPlayer.start(listOf(Track(SettingsManager.Player.currentRecitation)), ayah)
        }
    }

    fun updateNavigation() {
        // With no surah the method returns before touching the title or the buttons, so they keep
        // their previous state. Otherwise the title reads as the surah name, a dash, and the
        // localized ayah number, and each arrow is enabled with alpha 1.0 only when a neighbour
        // exists, and dimmed to 0.3 when it does not.
        val surahName = ayah.surah?.name ?: return
        val localizedValue = ResourceUtils.getStringFormatted(R.string.LocaleNumber, ayah.numberInSurah)
        val title = "$surahName - $localizedValue"
        (findViewCached(R.id.titleTextView) as TextView).text = title

        (findViewCached(R.id.nextButton) as ImageButton).isEnabled = ayah.next != null
        (findViewCached(R.id.previousButton) as ImageButton).isEnabled = ayah.previous != null
        (findViewCached(R.id.nextButton) as ImageButton?)?.alpha = if ((findViewCached(R.id.nextButton) as ImageButton).isEnabled()) 1.0f else 0.3f
        (findViewCached(R.id.previousButton) as ImageButton?)?.alpha = if (!(findViewCached(R.id.previousButton) as ImageButton).isEnabled()) 0.3f else 1.0f
    }

}
