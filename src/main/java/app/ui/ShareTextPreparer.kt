package app.ui

import af.a_2
import af.b_2
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.kaopiz.kprogresshud.e_2

class ShareTextPreparer(val fragment: AboutReadingFragment, val text: String, val progressHud: e_2) : (a_2) -> Unit {

    override fun invoke(asyncScope: a_2) {
        // Drops the first and last characters, e.g. "[ab]" becomes "ab". Text shorter than 2
        // characters throws.
        val trimmedString = text.substring(1, text.length - 1)
        // Replaces the two-character sequence backslash-n, not real newlines.
        val trimmedTextWithLineSeparator = trimmedString.replace("\\n", System.lineSeparator())
        b_2.c(asyncScope) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, trimmedTextWithLineSeparator)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, trimmedString.split("\\n").first())
            fragment.startActivity(Intent.createChooser(shareIntent, ""))
            val handler = Handler(Looper.getMainLooper())
            // The HUD is dismissed 500 ms after the chooser starts.
            handler.postDelayed(HudDismissTask(progressHud), 500L)
        }
    }
}
