/*
 * Shows a credits page by loading an HTML template from the app assets, replacing its placeholder
 * words with localized strings and lists built from the reciter, recitation and timing stores, and
 * displaying the result in a WebView. onViewCreated builds and loads the page. onActivityCreated
 * configures the WebView and starts a Timer whose task scrolls the page down by one dp every 50 ms
 * on the UI thread. onPause cancels that timer. All view lookups go through findViewCached, whose
 * map is cleared in onDestroyView.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.fragment.app.Fragment
import app.audio.LocaleFormatter as AppLocale
import app.audio.LocaleFormatter
import app.audio.NoOpFlag
import app.audio.ResourceFunctions as ResourceUtils
import app.audio.TextBuilderUtils
import app.audio.dpToPxInt
import app.audio.resolveThemeColor
import app.quran.ui.TafsirTouchListener
import app.model.Translation
import app.recitation.Recitation
import app.recitation.Reciter
import net.cyteria.quran.App
import net.cyteria.quran.store.AyahTimingStyles as AyahTiming
import net.cyteria.quran.store.ReciterStore
import net.cyteria.quran.store.RecitationStore
import net.cyteria.quran_persian.R
import java.util.Timer
import java.util.TimerTask

class CreditsFragment : Fragment() {

    /**
     * Holds only non-null lookups. Ids that are not found yet are searched again on the next call.
     */
    private var viewCache = mutableMapOf<Int, View?>()
    /**
     * Replaced rather than reused because a cancelled java.util.Timer throws when it is asked to
     * schedule again.
     */
    @JvmField var timer = Timer()

    companion object {
        /** Read (and left unused) by TafsirTouchListener, as it reads TafsirActivity.REQUEST_CODE. */
        const val initialIndex = 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_credits, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.apply {
            setTitle(R.string.Settings_Items_Credits.strx)
        }

        (findViewCached(R.id.webView) as WebView).apply {
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.setAppCacheEnabled(true)
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // Zero alpha makes the WebView transparent.
            setBackgroundColor(0x0)
            setOnTouchListener(TafsirTouchListener(this@CreditsFragment))
        }
        NoOpFlag.noOp
        // Any running timer is cancelled before a new one is built, so only one scroll loop runs
        // at a time.
        timer.cancel()
        timer = Timer()
        // The first scroll runs after 1300 ms and then every 50 ms. Each access to scrollTask
        // creates a new TimerTask, because one task cannot be scheduled twice.
        timer.schedule(scrollTask, 1300, 50)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Stays empty if the asset cannot be read. The replacements then change nothing and a
        // blank page loads.
        var html = ""
        try {
            val stream = App.instance.assets.open("html/credits.html")
            val bytes = stream.readBytes()
            html = String(bytes, Charsets.UTF_8)
            stream.close()
        } catch (e: Exception) {
        }

        // Reciters with a sort order below 6 are moved to the end of the list
        val reciters = ReciterStore._allReciters.toMutableList()
        val sortedReciters = reciters.sortedWith(ItemOrderComparator()).toMutableList()
        val lowOrderReciters = sortedReciters.filter { reciter: Reciter? -> reciter!!.sortOrder < 6 }.toMutableList()
        sortedReciters.removeAll(lowOrderReciters)
        sortedReciters.addAll(lowOrderReciters)

        // sortWith is stable, so reciters with equal SpecialTypeFilter keys keep the order set
        // above, low sort orders last.
        sortedReciters.sortWith(compareBy(SpecialTypeFilter))

        // Only timings with a non-empty title are listed, one per line.
        val firstLine = AyahTiming.timings.filter { translation: Translation? -> translation!!.title().length > 0 }
        val translationNames = firstLine.joinToString("\n", transform = { translation: Translation? -> translation!!.title() })
        // Uses recitation.size, or -1 when it is null, as the timing id. Unknown ids give null,
        // and these are dropped along with duplicate titles.
        val translatorNames = RecitationStore.audioTranslations.map { recitation: Recitation? -> AyahTiming.findTimingById(recitation!!.size ?: -1)?.title() }
            .filterNotNull().distinct()

        val secondLine = translatorNames.joinToString("\n")
        val translationReciters = RecitationStore.audioTranslations.map { recitation: Recitation? ->
            try {
                // Any Throwable from the lookup turns that entry into null, so a missing reciter
                // is skipped instead of breaking the page.
                ReciterStore.getReciter(recitation!!.audioId)
            } catch (e: Throwable) {
                null
            }
        }.filterNotNull().distinct()
        val thirdLine = translationReciters.joinToString("\n", transform = { reciter: Reciter? -> reciter!!.englishName })
        val textReplacements = mutableListOf<Pair<String, String>>()

        textReplacements.add(Pair("MushafHead", R.string.Settings_Credits_Moshaf_Head.strx))
        textReplacements.add(Pair("MushafBody", R.string.Settings_Credits_Moshaf_Body.strx))
        textReplacements.add(Pair("TranslationHead", R.string.Settings_Credits_Translation_Head.strx))
        textReplacements.add(Pair("TranslationBody", translationNames))
        textReplacements.add(Pair("TafsirHead", R.string.Settings_Credits_Tafsir_Head.strx))
        val tafsirBuilder = StringBuilder()
        TextBuilderUtils.appendFormatted(R.string.Settings_Credits_Tafsir_Body1, arrayOf(), tafsirBuilder, '\n')
        // Built from Body1 through TextBuilderUtils.appendFormatted with a newline separator, then
        // Body2, a small site span and Body4.
        val tafsir1 = tafsirBuilder.append(R.string.Settings_Credits_Tafsir_Body2.strx).append("\n<span class=\"siteSmall\">makarem.ir</span>\n")
            .append(R.string.Settings_Credits_Tafsir_Body4.strx).toString()

        // When calendarMode equals 3, the raw Body1 string is used instead, with its fixed credit
        // block wrapped in a siteSmall span.
        val tafsirText = if(AppLocale.calendarMode == 3){
            R.string.Settings_Credits_Tafsir_Body1.strx.replace("Directed by Sayyid Kamal Faqhih Imani\n" +
                "Translated by Sayyid Abbas Sadr-Ameli\n" +
                "The Scientific and Religious Research Center Amir-ul-Mu'mineen Ali (a s.) Public Library.\n" +
                "Extracted from alhassanain.org","<span class=\"siteSmall\">Directed by Sayyid Kamal Faqhih Imani\n" +
                "Translated by Sayyid Abbas Sadr-Ameli\n" +
                "The Scientific and Religious Research Center Amir-ul-Mu'mineen Ali (a s.) Public Library.\n" +
                "Extracted from alhassanain.org</span>")
        }else{
            tafsir1
        }

        textReplacements.add(Pair("TafsirBody", tafsirText))
        // Must be added before "ReciterHead", and "TranslationReciterBody" before "ReciterBody".
        // Keys are replaced in list order, and the shorter key is a substring of the longer one,
        // so reversing the order would corrupt the longer placeholder.
        textReplacements.add(Pair("TranslationReciterHead", R.string.Settings_Credits_TranslationReciter_Head.strx))
        textReplacements.add(Pair("TranslationReciterBody", thirdLine))
        textReplacements.add(Pair("TranslationTranslatorHead", R.string.Settings_Credits_TranslationTranslator_Head.strx))
        textReplacements.add(Pair("TranslationTranslatorBody", secondLine))
        textReplacements.add(Pair("BayanHead", R.string.Settings_Credits_Bayan_Head.strx))
        var tafsirVoiceText = R.string.Settings_Credits_Bayan_Body.strx + "\n<span class=\"siteSmall\">hedayatnoor.org</span>"
        // The extra Noor credit line appears only when two or more audio tafsirs exist.
        if(RecitationStore.audioTafsirs.size > 1){
            tafsirVoiceText="$tafsirVoiceText\n${R.string.Settings_Credits_Noor_Body.strx}"
        }
        textReplacements.add(Pair("BayanBody", tafsirVoiceText))
        textReplacements.add(Pair("ReciterHead", R.string.Settings_Credits_Reciter_Head.strx))
        // Keeps the sortedReciters order but only reciters that have at least one recitation of
        // kind Quran.
        val quranReciters = sortedReciters.filter { reciter: Reciter? -> RecitationStore.allRecitations.any { recitation: Recitation? -> recitation!!.reciter == reciter && recitation.kind === Recitation.Kind.Quran } }
        val reciterNames = quranReciters.joinToString("</br>", transform = { reciter: Reciter? -> reciter!!.englishName })

        textReplacements.add(Pair("ReciterBody", reciterNames))

        // Outside the Persian locale no FONTNAME pair is added, so that placeholder text stays in
        // the HTML as is.
        if (AppLocale.isPersianLocale) {
            textReplacements.add(Pair("FONTNAME", "NassimArabic"))
            textReplacements.add(Pair("TEXTDIR", "rtl"))
        } else {
            textReplacements.add(Pair("TEXTDIR", "ltr"))
        }
        textReplacements.add(Pair("TafsirTextHead", R.string.Settings_Credits_TafsirText_Head.strx))
        val tafsirTextFull = R.string.Settings_Credits_TafsirText_Body.strx + "\n<span class=\"siteSmall\">noorsoft.org</span>"
        textReplacements.add(Pair("TafsirTextBody", tafsirTextFull))

        textReplacements.add(Pair("DeveloperHead", R.string.Settings_Credits_Developer_Head.strx))
        textReplacements.add(Pair("DeveloperBody", R.string.Settings_Credits_Developer_Body.strx))
        // Every occurrence of the plain text is wrapped in a span with class "site".
        textReplacements.add(Pair("Sirat.App", "<span class=\"site\">Sirat.App</span>"))
        textReplacements.add(Pair("HEADCOLOR", this.colorAttrToHex(R.attr.creditHeader)))
        textReplacements.add(Pair("TEXTCOLOR", this.colorAttrToHex(R.attr.creditText)))

        // Fill the template placeholders, turning line breaks into HTML breaks
        for ((key, value) in textReplacements) {
            // Each value's "\n" becomes "</br>" before insertion. For example, "A\nB" becomes
            // "A</br>B".
            html = html.replace(key, value.replace("\n", "</br>"))
        }

        (findViewCached(R.id.webView) as WebView).loadDataWithBaseURL("http://site/", html, "text/html", "UTF-8", "")
    }

    fun findViewCached(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            // Returns null before the view exists or after it is gone. Nothing is cached in that
            // case.
            cached = view?.findViewById(id)
            cached?.also { viewCache[id] = it }
        }
        return cached
    }

    override fun onPause() {
        super.onPause()
        timer.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }

    private val scrollTask: TimerTask get() = object : TimerTask() {
        override fun run() {
            // TimerTask runs on the timer's background thread, so the scroll is posted to the UI
            // thread. It is skipped if the fragment has no activity.
            activity?.runOnUiThread(::updateWebViewScroll)
        }
    }

    private fun updateWebViewScroll() {
        try {
            val webView = findViewCached(R.id.webView) as? WebView
            webView?.scrollBy(0, baseZoom)
        } catch (e: Exception) {
        }
    }

    /**
     * One dp converted to whole pixels, which is the distance scrolled on each tick.
     */
    private val baseZoom = App.instance.dpToPxInt(1)

    fun colorAttrToHex(attr: Int): String {
        // Falls back to 0, which gives "#000000", when the fragment has no context.
        val color = context?.resolveThemeColor(attr) ?: 0
        // Drops the alpha byte. For example, 0xFF336699 becomes 0x336699 and formats as "#336699".
        val rgb = color and 0x00FFFFFF
        return "#%06X".format(rgb)
    }
}
