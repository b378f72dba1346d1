/*
 * Drives the tafsir WebView. When a page finishes, it restores the saved scroll position and
 * redraws every stored bookmark highlight through page JavaScript. On the first load only, it also
 * scrolls to a selected bookmark and adds a one-time layout listener that opens a pending search.
 * Taps on links containing "#" ask the page for footnote text, which WebCallback shows through
 * action 5. The activity's scrollRatio, selectedBookmark, isContentInitialized and
 * pendingSearchText are shared state that these methods read and then reset.
 */
package app.quran.ui

import android.annotation.TargetApi
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran.view.activity.TafsirActivity
import net.cyteria.quran_persian.R

class TafsirWebViewClient(private val activity: TafsirActivity) : WebViewClient() {

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        // The ratio is a fraction of content height: 0.25 with contentHeight 4000 gives scrollY
        // 1000. It is reset to 0 so that only the first successful restore applies.
        if (activity.scrollRatio > 0.0f && (activity.findViewById<View>(R.id.webView) as WebView).contentHeight > 0) {
            (activity.findViewById<View>(R.id.webView) as WebView).scrollY = (activity.scrollRatio * (activity.findViewById<View>(R.id.webView) as WebView).contentHeight).toInt()
            activity.scrollRatio = 0.0f
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        activity.onContentLoaded()

        var tagId: String? = null
        val currentTafsir = activity.tafsir
        // Backslashes are escaped before quotes and line breaks so the escapes added later are not
        // doubled; for example it's becomes it\'s inside the single-quoted JavaScript string.
        BookmarkStore.getTafsirBookmarksFor(currentTafsir).forEach {
            (activity.findViewById<View>(R.id.webView) as WebView)
                    .evaluateJavascript("javascript:highlightNode(findParagraphWithText('" +
                            it.text
                                .replace("\\", "\\\\")
                                .replace("'", "\\'")
                                .replace("\n", "\\n")
                                .replace("\r", "\\r") + "')" + ",'" + it.tagId + "')", null)
            val selected = activity.selectedBookmark
            // Keeps the tag of the bookmark the activity asked to open; if several bookmarks share
            // that key, the last one wins.
            if (selected != null && it.key == selected.key) {
                tagId = it.tagId
            }
        }

        // Runs once per activity. selectedBookmark is cleared only when its tag was found and
        // scrolled to.
        if (!activity.isContentInitialized) {
            if (tagId != null) {
                (activity.findViewById<View>(R.id.webView) as WebView).evaluateJavascript("javascript:scrollToTagById('" + tagId + "')", null)
                activity.selectedBookmark = null
            }
            val mainView = activity.findViewById<View>(R.id.mainView) as FrameLayout
            val viewTreeObserver = mainView.viewTreeObserver
            viewTreeObserver.addOnGlobalLayoutListener(LayoutListener(activity))

            activity.isContentInitialized = true
        }
        // Showing the view and hiding the progress indicator happen on every load, not only the
        // first.
        view.visibility = View.VISIBLE
        super.onPageFinished(view, url)

        (activity.findViewById<View>(R.id.activityIndicator) as ProgressBar).visibility = View.GONE

        // Repeats the restore for the case where contentHeight was still 0 at commit time.
        if (activity.scrollRatio > 0.0f && (activity.findViewById<View>(R.id.webView) as WebView).contentHeight > 0) {
            (activity.findViewById<View>(R.id.webView) as WebView).scrollY = (activity.scrollRatio * (activity.findViewById<View>(R.id.webView) as WebView).contentHeight).toInt()
            activity.scrollRatio = 0.0f
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?) = handleUri(Uri.parse(url))

    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request leaves the loading to the WebView.
        val uri = request?.url ?: return false
        return handleUri(uri)
    }

    /**
     * Returns true when the link is handled here and false to let the WebView navigate.
     */
    fun handleUri(uri: Uri): Boolean {
        val url = uri.toString()

        // Any URL containing done anywhere is consumed without loading.
        if (url.contains("done")) {
            return true
        } else if (url.contains("#")) {
            // Only the text after the last '#' is used: page.html#fn3 sends fn3 to
            // getFootnoteTextById.
            val slice = url.split(*arrayOf("#"))
            val element = slice.last()
            val tag = element
            (activity.findViewById<View>(R.id.webView) as WebView).evaluateJavascript(
                "javascript:getFootnoteTextById('$tag')",
                WebCallback(activity, 5)
            )
            return true
        }
        return false
    }

    /**
     * Fires on the first global layout after the initial load. It opens the search action mode
     * when search text is pending and no mode is open, clears the pending text, and then
     * unregisters itself so it runs only once.
     */
    class LayoutListener(private val activity: TafsirActivity) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (activity.pendingSearchText.isNotEmpty()) {
                if (activity.searchActionMode == null) {
                    val callback = activity.actionModeCallback
                    activity.searchActionMode = activity.delegate.startSupportActionMode(callback)
                }
                activity.pendingSearchText = ""
            }
            val mainView = activity.findViewById<View>(R.id.mainView) as FrameLayout
            val viewTreeObserver = mainView.viewTreeObserver
            viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
}
