/*
 * Handles clicks on the note screen's buttons, where the action given at construction picks the
 * branch. Action 0 hides the keyboard, and 1 puts the current ayah's simpleMinimal text in
 * guillemets over the editText selection. Action 2 clears an empty note or asks before deleting
 * one with text, and any other value sends the note through a share chooser.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import app.audio.ResourceUtils
import app.dialog.ProgressDialogBuilder
import app.quran.ui.CancelOnClickListener
import com.kaopiz.kprogresshud.g_2
import net.cyteria.quran_persian.R

/**
 * This class handles clicks on the note screen's buttons
 */
class NoteActionListener(private val host: NoteFragment, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            ACTION_CLOSE -> {
                host.hideKeyboard()
            }
            ACTION_INSERT -> {

                // get the open and close character to use
                val openCharacter: String
                val closeCharacter: String

                openCharacter = "«"
                closeCharacter = "»"
                val inserting =
                    openCharacter + host.currentAyah().simpleMinimal + closeCharacter

                // get the start and end of user's selection
                val start = (host.findCachedViewById(R.id.editText) as EditText).selectionStart
                val end = (host.findCachedViewById(R.id.editText) as EditText).selectionEnd

                // fetch the spanned object of current note
                val note = (host.findCachedViewById(R.id.editText) as EditText).text

                // insert
                note.replace(minOf(start, end), maxOf(start, end), inserting)
            }
            ACTION_DELETE -> {
                // An empty note is cleared without asking; any text at all leads to the
                // confirmation built below, whose yes listener is a DeleteNoteConfirmListener on
                // host.
                val deleted = (host.findCachedViewById(R.id.editText) as EditText).text.length == 0
                if (deleted) {
                    (host.findCachedViewById(R.id.editText) as EditText).setText(null)
                    host.o1(false, false)
                } else {
                    val alertBuilder =
                        ProgressDialogBuilder(host.X0(), R.style.AlertDialogTheme_PositiveDestructive)

                    // title
                    val title = ResourceUtils.getStringFormatted(R.string.Note_Alert_Delete_Title)
                    alertBuilder.a.d = title

                    // yes, delete button
                    val yesText = ResourceUtils.getStringFormatted(R.string.Note_Alert_Delete_Yes)
                    val yesListener: DialogInterface.OnClickListener = DeleteNoteConfirmListener(host)
                    alertBuilder.a.g = yesText
                    alertBuilder.a.h = yesListener

                    // no, don't delete button
                    val noText = ResourceUtils.getStringFormatted(R.string.Note_Alert_Delete_No)
                    val noListener = CancelOnClickListener.instance
                    alertBuilder.a.i = noText
                    alertBuilder.a.j = noListener
                    val alert = alertBuilder.create()
                    g_2.y(alert)
                }
            }
            else -> {
                val _body = (host.findCachedViewById(R.id.editText) as EditText).text
                val sp = SpannedString.valueOf(_body)
                val surah = host.currentAyah().page
                // Nothing is shared when the current ayah has no page; otherwise the subject joins
                // the page's name, a dash and numberInSurah formatted through LocaleNumber.
                if (surah != null) {
                    val ayahString = ResourceUtils.getStringFormatted(R.string.LocaleNumber, host.currentAyah().numberInSurah)
                    val subject = surah.name + " " + "- " + ayahString
                    // The body is the subject, a blank line and the note; sp is Spanned, so concat
                    // returns a Spanned and the cast holds, though only its plain string is sent.
                    val ssb = TextUtils.concat("$subject\n\n", sp)
                    val body = ssb as Spanned
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                    intent.putExtra(Intent.EXTRA_TEXT, body.toString())
                    host.l1(Intent.createChooser(intent, ""))
                }
            }
        }
    }

    /**
     * Any action value outside these three falls into the share branch.
     */
    companion object {
        private const val ACTION_CLOSE = 0
        private const val ACTION_INSERT = 1
        private const val ACTION_DELETE = 2
    }
}
