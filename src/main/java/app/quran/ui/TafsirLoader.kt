/*
 * Runs inside an Anko async context and builds the tafsir text to show. It makes an optional
 * prefix and cleans the activity's tafsir HTML, then passes both to ShareLambda on the UI thread.
 */
package app.quran.ui

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import net.cyteria.quran.view.activity.TafsirActivity
import java.util.regex.Matcher
import java.util.regex.Pattern

class TafsirLoader(
    private val activity: TafsirActivity,
    private val text: CharSequence?
) : (AnkoAsyncContext<TafsirActivity>) -> Unit {

    override fun invoke(scope: AnkoAsyncContext<TafsirActivity>) {
        var str: String = ""
        // Type 4 gets the given text as a prefix
        if (activity.tafsir.tagType == 4) {
            // A null text still yields a prefix of just a newline.
            str = "${text ?: ""}\n"
        }
        // Unscoping style tags and removing CRLF let the regex below match, since its dot does not
        // match line breaks.
        val tafsirData: String = activity.tafsir.text.replace(
            "style scoped",
            "style"
        ).replace(
            "\r\n",
            ""
        )
        // Drop inline style blocks from the tafsir HTML
        val pattern: Pattern = Pattern.compile("<style>.*?</style>")
        val matcher: Matcher = pattern.matcher(tafsirData)
        val replaced: String = matcher.replaceAll("")
        scope.uiThread(ShareLambda(str, replaced, activity))
    }
}
