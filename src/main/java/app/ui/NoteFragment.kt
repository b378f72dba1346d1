/*
 * Shows one ayah's note in an editor. The note is loaded when the fragment is created and written
 * back when it stops. onCreate picks the note for the ayah id in the arguments. onActivityCreated
 * fills the editor and wires the toolbar buttons and the keyboard listener. onStop compares the
 * editor text with the note's text to delete, update or add the note. The keyboardVisible flag
 * decides which toolbar buttons show and whether hideKeyboard sends a toggle. Inserted ayah text
 * is wrapped in guillemets, and every edit recolours those runs.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.SQLException
import android.os.Bundle
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.NoteNotifications
import app.audio.ResourceFunctions as ResourceUtils
import app.log.Logger
import app.model.ParcelableTafsirNote
import app.quran.Ayah
import app.quran.ui.FocusListener
import util.toDbTime
import app.ui.BaseDialogFragment as BaseFragment
import androidx.appcompat.app.AlertDialog.Builder as Dialogs
import net.cyteria.quran.App
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.QuranDatabaseHolder.UserDataDbHelper
import net.cyteria.quran.store.NoteStore
import net.cyteria.quran_persian.R
import net.cyteria.quran_persian.R.id.deleteButton
import net.cyteria.quran_persian.R.id.dismissKeyboardButton
import net.cyteria.quran_persian.R.id.editText
import net.cyteria.quran_persian.R.id.insertAyahButton
import net.cyteria.quran_persian.R.id.shareButton
import net.cyteria.quran_persian.R.id.titleTextView
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class NoteFragment : BaseFragment() {

    /**
     * Pairs a regex with a colour; applyHighlights paints every match of the pattern in that
     * colour.
     */
    class Highlight(val pattern: Pattern, val color: Int)

    /**
     * Its tafsirId carries the ayah id, and its text is the baseline that onStop and the delete
     * button compare the editor against.
     */
    private lateinit var note: ParcelableTafsirNote
    private lateinit var inputMethodManager: InputMethodManager
    /**
     * Set only by the keyboard visibility listener; read by updateToolbar and hideKeyboard.
     */
    private var keyboardVisible = false
    /**
     * Gets one entry in onCreate; applyHighlights runs every entry over the whole text.
     */
    private val highlights = ArrayList<Highlight>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The ayah id comes from the param1 argument; an id unknown to AyahStore falls back to
            // the first ayah in its list.
            val ayahId = it.getInt("param1")
            val currentAyah = AyahStore.getAyah(ayahId) ?: AyahStore.ayahs[0]

            // An ayah without a stored note gets a fresh note with a null id and empty text, which
            // makes onActivityCreated focus the editor and show the keyboard.
            note = NoteStore
                .getNotes()
                .firstOrNull { note -> note.tafsirId == currentAyah.id }
                ?: ParcelableTafsirNote(null, Date(), currentAyah.id, "")
        }

        // Matches « followed by at least one character other than » and then a closing », so «abc»
        // matches but «» does not. The colour comes from the theme attribute colorAyahInNote.
        val highlight = Highlight(
            Pattern.compile("«([^»]+)»"),
            ResourceUtils.resolveThemeColor(requireContext(), R.attr.colorAyahInNote)
        )
        this.highlights.add(highlight)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_note, container, false)
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Saves the editor text when the fragment stops. The early return skips all storage work when
     * nothing changed, for example after the delete button reset the editor to the stored text.
     */
    override fun onStop() {
        super.onStop()

        val newNoteText = (requireView().findViewById<View>(editText) as EditText).text.toString()
        val oldNoteText = note.text
        if (oldNoteText == newNoteText) return

        // Emptying the editor deletes the note instead of saving empty text.
        if (newNoteText.isEmpty())
            NoteStore.deleteNote(note)
        else {
            // An existing note is updated with SQL on the NoteAyah table. A missing one is added
            // through addNote with a null id and the current date.
            if (NoteStore.hasNoteFor(currentAyah())) {
                // update the stored note of this ayah in place
                val date = Date()
                val ayahId = currentAyah().id
                try {
                    val db = UserDataDbHelper
                    // The update runs only when a NoteAyah row with this idAyah is found, so no
                    // cache flag or broadcast is sent without a row. An SQLException is logged and
                    // the change is not saved.
                    db.readableDatabase.rawQuery(
                        "SELECT id FROM NoteAyah WHERE idAyah = ?",
                        arrayOf(ayahId.toString())
                    ).use { cursor ->
                        if (cursor.moveToFirst()) {
                            db.writableDatabase.execSQL(
                                "UPDATE NoteAyah SET date = ?, text = ? WHERE idAyah = ?",
                                arrayOf<Any>(date.toDbTime(), newNoteText, ayahId.toString())
                            )
                            // The store's cache is flagged after the direct SQL write, and the
                            // broadcast's idAyah extra tells listeners which ayah's note changed.
                            NoteStore.cacheDirty = true
                            val intent = Intent(NoteNotifications.noteUpdateNotification)
                            intent.putExtra("idAyah", ayahId)
                            LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent)
                        }
                    }
                } catch (ex: SQLException) {
                    Logger.getInstance().debug(ex.localizedMessage)
                }
            } else
                NoteStore.addNote(
                    ParcelableTafsirNote(
                        null,
                        Date(),
                        currentAyah().id,
                        newNoteText
                    )
                )
        }
        // Reloads the note from the store so note.text matches what was saved. Without this, the
        // next onStop would compare against stale text.
        note = NoteStore.getNotes().firstOrNull { it.tafsirId == currentAyah().id }
            ?: ParcelableTafsirNote(null, Date(), currentAyah().id, "")
    }

    /**
     * Always clears the editor's focus, but sends the soft-input toggle only when the keyboard is
     * reported visible, since a toggle while it is hidden would show it.
     */
    fun hideKeyboard() {
        view?.findViewById<EditText>(editText)?.clearFocus()
        if (!keyboardVisible)
            return
        inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0)
    }

    /**
     * Needs note set by onCreate, and throws if AyahStore has no ayah with note.tafsirId.
     */
    fun currentAyah(): Ayah {
        return AyahStore.getAyah(note.tafsirId)!!
    }

    /**
     * Applies all registered highlighters to the provided `editable`.
     *
     * @param editable The editable to apply highlights.
     */
    private fun applyHighlights(editable: Editable?) {
        if (editable == null) return
        // Every CharacterStyle span is removed first, so runs that no longer match, for example
        // after a » is deleted, lose their colour.
        val allSpans = editable.getSpans(0, editable.length, CharacterStyle::class.java)
        for (span in allSpans) {
            editable.removeSpan(span)
        }
        for (highlighter in highlights) {
            val matcher = highlighter.pattern.matcher(editable)
            while (matcher.find()) {
                // Exclusive-exclusive spans do not grow when text is typed right at a match's
                // edges; the next pass recomputes them anyway.
                editable.setSpan(
                    ForegroundColorSpan(highlighter.color),
                    matcher.start(),
                    matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    /**
     * Updates the title text.
     */
    @SuppressLint("SetTextI18n")
    fun updateToolbar() {
        // Without a surah name the method returns before touching the title or the buttons.
        val title = currentAyah().surah?.name ?: return
        // The title reads as the surah name, a dash, and the ayah's number in its surah formatted
        // with the LocaleNumber string.
        val ayah = ResourceUtils.getStringFormatted(R.string.LocaleNumber, currentAyah().numberInSurah)
        (requireView().findViewById<View>(titleTextView) as TextView).text = "$title - $ayah"

        // The buttons swap in pairs: with the keyboard up, insert and dismiss show while delete
        // and share hide, and with it down the reverse. Each pair flips only when its guard button
        // is GONE. For example, when the keyboard appears and insert is GONE, insert becomes
        // VISIBLE and delete GONE.
        if (keyboardVisible) {
            if (requireView().findViewById<ImageButton>(insertAyahButton).visibility == View.GONE) {
                requireView().findViewById<ImageButton>(insertAyahButton).visibility = View.VISIBLE
                requireView().findViewById<ImageButton>(deleteButton).visibility = View.GONE
            }
            if (requireView().findViewById<ImageButton>(dismissKeyboardButton).visibility == View.GONE) {
                requireView().findViewById<ImageButton>(dismissKeyboardButton).visibility = View.VISIBLE
                requireView().findViewById<ImageButton>(shareButton).visibility = View.GONE
            }
        } else {
            if (requireView().findViewById<ImageButton>(deleteButton).visibility == View.GONE) {
                requireView().findViewById<ImageButton>(insertAyahButton).visibility = View.GONE
                requireView().findViewById<ImageButton>(deleteButton).visibility = View.VISIBLE
            }
            if (requireView().findViewById<ImageButton>(shareButton).visibility == View.GONE) {
                requireView().findViewById<ImageButton>(dismissKeyboardButton).visibility = View.GONE
                requireView().findViewById<ImageButton>(shareButton).visibility = View.VISIBLE
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The listener is bound to this fragment as lifecycle owner; each change stores the new
        // state and redraws the toolbar buttons.
        KeyboardVisibilityEvent.setEventListener(requireActivity(), this) {
            keyboardVisible = it
            updateToolbar()
        }

        // inputMethodManager is assigned only here, so hideKeyboard and the button handlers depend
        // on this method having run.
        inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        updateToolbar()

        val noteText = Editable.Factory.getInstance().newEditable(note.text)
        (requireView().findViewById<View>(editText) as EditText).setText(noteText)
        // The text watcher is added only at the end of this method, so setText does not trigger
        // it; the first highlight pass is therefore made here.
        applyHighlights((requireView().findViewById<View>(editText) as EditText).editableText)

        // Clears focus and toggles the soft input without checking keyboardVisible; updateToolbar
        // shows this button only while the keyboard is visible.
        requireView().findViewById<ImageButton>(dismissKeyboardButton).setOnClickListener { _ ->
            requireView().findViewById<EditText>(editText)?.clearFocus()
            inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0)
        }

        // Replaces the selection, or inserts at the cursor when start equals end, with the ayah's
        // simpleMinimal text in guillemets, which the highlight pattern then colours.
        requireView().findViewById<ImageButton>(insertAyahButton).setOnClickListener { _ ->
            // insert text at the current cursor position.
            val start = (requireView().findViewById<View>(editText) as EditText).selectionStart
            val end = (requireView().findViewById<View>(editText) as EditText).selectionEnd
            (requireView().findViewById<View>(editText) as EditText).text
                .replace(start, end, "«${currentAyah().simpleMinimal}»")
        }

        // Does nothing when the store has no note for this ayah. Otherwise it asks for
        // confirmation in a dialog that back presses and outside taps cannot cancel.
        requireView().findViewById<ImageButton>(deleteButton).setOnClickListener { _ ->
            if (!NoteStore.hasNoteFor(currentAyah()))
                return@setOnClickListener

            val dialog = Dialogs(requireContext())
                .setTitle(ResourceUtils.getString(R.string.ConfirmDeleteNote))
                .setPositiveButton(ResourceUtils.getString(R.string.Yes)) { dialog, _ ->
                    dialog.dismiss()
                    // Resets the editor to the stored text before deleting, so onStop sees no
                    // change and returns early instead of saving the edited text again.
                    requireView().findViewById<EditText>(editText).setText(note.text)
                    NoteStore.deleteNote(note)
                    // Leaves the screen once the note is deleted.
                    requireActivity().onBackPressed()
                }
                .setNegativeButton(ResourceUtils.getString(R.string.No)) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
            dialog.setCancelable(false)
            dialog.show()
        }

        // Builds one targeted send intent for each activity that handles a message/rfc822 send.
        // Each intent carries the editor text and is pinned to that activity's package.
        requireView().findViewById<ImageButton>(shareButton).setOnClickListener { _ ->
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "message/rfc822"
            emailIntent.putExtra(Intent.EXTRA_TEXT, (requireView().findViewById<View>(editText) as EditText).text.toString())

            val pm = App.appContext.packageManager
            // MATCH_DEFAULT_ONLY limits the result to activities that accept the default category.
            val matches = pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY)

            var share: Intent

            // convert intent to list
            val targetedShareIntents = ArrayList<Intent>()
            for (info in matches) {
                share = Intent(android.content.Intent.ACTION_SEND)
                share.type = "text/plain"
                // The branches differ only in MIME type. Only the last two checks, android.gm in
                // the package or certain words in the activity name, set message/rfc822, and only
                // for matches no earlier check caught. All other matches get text/plain, and each
                // match adds exactly one intent.
                if (info.activityInfo.packageName.lowercase(Locale.getDefault())
                        .contains("facebook") || info.activityInfo.name.lowercase(Locale.getDefault())
                        .contains("facebook")
                ) {
                    share.putExtra(Intent.EXTRA_TEXT, (requireView().findViewById<View>(editText) as EditText).text.toString())
                    share.setPackage(info.activityInfo.packageName)
                    targetedShareIntents.add(share)
                } else if (info.activityInfo.packageName.lowercase(Locale.getDefault())
                        .contains("twitter") ||
                    info.activityInfo.name.lowercase(Locale.getDefault()).contains("twitter")
                ) {
                    share.putExtra(Intent.EXTRA_TEXT, (requireView().findViewById<View>(editText) as EditText).text.toString())
                    share.setPackage(info.activityInfo.packageName)
                    targetedShareIntents.add(share)
                } else if (info.activityInfo.packageName.lowercase(Locale.getDefault())
                        .contains("mms") ||
                    info.activityInfo.name.lowercase(Locale.getDefault()).contains("mms")
                ) {
                    share.putExtra(Intent.EXTRA_TEXT, (requireView().findViewById<View>(editText) as EditText).text.toString())
                    share.setPackage(info.activityInfo.packageName)
                    targetedShareIntents.add(share)
                } else if (info.activityInfo.packageName.lowercase(Locale.getDefault())
                        .contains("whatsapp") ||
                    info.activityInfo.name.lowercase(Locale.getDefault()).contains("whatsapp")
                ) {
                    share.putExtra(Intent.EXTRA_TEXT, (requireView().findViewById<View>(editText) as EditText).text.toString())
                    share.setPackage(info.activityInfo.packageName)
                    targetedShareIntents.add(share)
                } else if (info.activityInfo.packageName.lowercase(Locale.getDefault())
                        .contains("android.gm") || info.activityInfo.name.lowercase(Locale.getDefault())
                        .contains("gmail")
                ) {
                    share.type = "message/rfc822"
                    share.putExtra(Intent.EXTRA_TEXT, (requireView().findViewById<View>(editText) as EditText).text.toString())
                    share.setPackage(info.activityInfo.packageName)
                    targetedShareIntents.add(share)
                } else if (info.activityInfo.packageName.lowercase(Locale.getDefault())
                        .contains("android.gm") || info.activityInfo.name.lowercase(Locale.getDefault())
                        .contains("email")
                ) {
                    share.type = "message/rfc822"
                    share.putExtra(Intent.EXTRA_TEXT, (requireView().findViewById<View>(editText) as EditText).text.toString())
                    share.setPackage(info.activityInfo.packageName)
                    targetedShareIntents.add(share)
                } else {
                    share.type = "text/plain"
                    share.putExtra(Intent.EXTRA_TEXT, (requireView().findViewById<View>(editText) as EditText).text.toString())
                    share.setPackage(info.activityInfo.packageName)
                    targetedShareIntents.add(share)
                }
            }

            if (targetedShareIntents.isEmpty()) return@setOnClickListener
            // get chooser with all options
            val chooserIntent = Intent.createChooser(
                targetedShareIntents.removeAt(0),
                ResourceUtils.getString(R.string.Share)
            )
            // The first targeted intent becomes the chooser's main intent and the rest are passed
            // as initial intents. With no matching app the list is empty and no chooser is shown.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toTypedArray())
            startActivity(chooserIntent)
        }

        // A note with empty text, as for an ayah without a stored note, opens with the editor
        // focused and the keyboard forced up.
        if (note.text.isEmpty()) {
            (requireView().findViewById<View>(editText) as EditText?)?.requestFocus()
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }

        (requireView().findViewById<View>(editText) as EditText).onFocusChangeListener = FocusListener(this)
        (requireView().findViewById<View>(editText) as EditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Rehighlights the whole text after every edit, including the insert button's
            // replacement.
            override fun afterTextChanged(s: Editable?) {
                applyHighlights(s)
            }
        })
    }

    companion object
}
