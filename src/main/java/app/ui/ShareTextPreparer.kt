/*
 * Turns a text into a share intent. Before switching to the UI thread, it strips the first and
 * last characters and expands literal \n sequences. On the UI thread it then opens a chooser and
 * schedules HudDismissTask for the progress HUD after 500 ms.
 */
package app.ui

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.kaopiz.kprogresshud.KProgressHUD

class ShareTextPreparer(val fragment: AboutReadingFragment, val text: String, val progressHud: KProgressHUD) : (AnkoAsyncContext<*>) -> Unit {

    override fun invoke(asyncScope: AnkoAsyncContext<*>) {
        // The text needs at least two characters, or substring throws; for example "Title\nBody"
        // becomes Title\nBody, which is shared with the subject Title.
        val trimmedString = text.substring(1, text.length - 1)
        val trimmedTextWithLineSeparator = trimmedString.replace("\\n", System.lineSeparator())
        asyncScope.uiThread {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, trimmedTextWithLineSeparator)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, trimmedString.split("\\n").first())
            fragment.startActivity(Intent.createChooser(shareIntent, ""))
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(HudDismissTask(progressHud, 0), 500L)
        }
    }
}
