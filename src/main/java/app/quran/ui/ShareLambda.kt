/*
 * Shares a tafsir passage as plain text through the system chooser, with the title as subject.
 */
package app.quran.ui

import android.content.Intent
import androidx.core.text.HtmlCompat
import net.cyteria.quran.view.activity.TafsirActivity

class ShareLambda(private val title: String, private val text: String, private val activity: TafsirActivity) : Function1<TafsirActivity, Unit> {
    override fun invoke(it: TafsirActivity) {
        // Converting from HTML drops the markup, and concatenating with the title turns the result
        // into a plain string.
        val textToShare = title + HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_TEXT, textToShare)
        share.putExtra(Intent.EXTRA_SUBJECT, title)
        // The constructor's activity starts the chooser, not the one passed to invoke; the chooser
        // title is empty.
        activity.startActivity(Intent.createChooser(share, ""))
    }
}
