package web

import android.graphics.Rect
import android.webkit.WebView
import app.quran.Ayah
import app.ui.PageFragment

/**
 * An ayah tapped in the accessibility web view, handed to the page's listener on the main thread.
 */
class AyahClickAction(val fragment: PageFragment, val ayah: Ayah, val rect: Rect, val webView: WebView) : Runnable {

    override fun run() {
        fragment.listener.onBindItem(ayah, rect, fragment, webView)
    }
}
