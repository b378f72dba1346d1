/*
 * Exposes a toast method to WebView JavaScript: true gives a long toast, false a short one.
 */
package app.quran.ui

import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast

class ToastBridge(private val context: Context) {
	@JavascriptInterface
	fun makeToast(text: String?, toast: Boolean) {
		Toast.makeText(context, text, if (toast) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
	}
}
