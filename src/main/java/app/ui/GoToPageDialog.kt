/*
 * Shows a dialog for typing a page number. onActivityCreated fills the title and a hint for
 * minPage..maxPage, installs RangeInputFilter and the key and click listeners, forces the keyboard
 * open and focuses the field. Pressing Enter runs submitPage, which reports an in-range number to
 * pageListener and then dismisses the dialog. Views come from findViewCache, which is emptied when
 * the view is destroyed, and keyboardOpen, kept current by the visibility listener, tells
 * onDismiss whether to close the keyboard.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import app.audio.AboutIconClickListener
import app.audio.getStringFormatted
import com.google.android.material.button.MaterialButton
import net.cyteria.quran_persian.R
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

class GoToPageDialog : BaseDialogFragment() {

    /**
     * Receives the page accepted in submitPage; when this is null, a valid page still dismisses
     * the dialog but is reported to no one.
     */
    var pageListener: PageSelectionListener? = null
    val findViewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * These bounds are shared by the hint, the RangeInputFilter and the range check in submitPage.
     */
    val minPage = 1
    val maxPage = 604
    /**
     * Set by the keyboard visibility listener; onDismiss toggles the keyboard only while this is
     * true, so a keyboard that is already closed is not opened again.
     */
    var keyboardOpen = false
    lateinit var inputMethodManager: InputMethodManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_go_to_page, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        findViewCache.clear()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (findCachedViewById(R.id.editText) as TextView?)?.clearFocus()
        if (keyboardOpen) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }
    }

    // Looks the view up once and keeps it until the view is destroyed
    fun findCachedViewById(id: Int): View? {
        val cache = findViewCache
        var view = cache[id]
        if (view == null) {
            // A missing view or an unknown id returns null without caching it, so a later call
            // made once the view exists looks it up again.
            view = this.view?.findViewById(id) ?: return null
            cache[id] = view
        }
        return view
    }

    fun submitPage() {
        val text = (findCachedViewById(R.id.editText) as TextView).text.toString()
        // Empty or non-numeric text returns here, and a number such as 605 fails the range check,
        // so in both cases the dialog stays open.
        val page = text.toIntOrNull() ?: return
        if (page in minPage..maxPage) {
            pageListener?.onPageSelected(page)
            dismiss()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        KeyboardVisibilityEvent.setEventListener(requireActivity(), this, object : KeyboardVisibilityEventListener {

            override fun onVisibilityChanged(isOpen: Boolean) {
                keyboardOpen = isOpen
            }
        })
        (findCachedViewById(R.id.titleTextView) as TextView).text = getStringFormatted(R.string.GoToPage_Title)
        // The left-to-right mark keeps the range in order in right-to-left layouts
        val hintText = "\u200E" + getStringFormatted(R.string.LocaleNumber, minPage) + " - " + getStringFormatted(R.string.LocaleNumber, maxPage)
        (findCachedViewById(R.id.editText) as TextView).hint = hintText
        val rangeInputFilter = RangeInputFilter(minPage, maxPage)
        (findCachedViewById(R.id.editText) as TextView).filters = arrayOf<InputFilter>(rangeInputFilter)
        (findCachedViewById(R.id.editText) as TextView).setOnEditorActionListener(EditorActionListener(this))
        (findCachedViewById(R.id.editText) as TextView).setOnKeyListener { _, keyCode, event ->
            if (event != null) {
                // Only the key-down of Enter submits and consumes the event; the key-up and every
                // other key fall through to the default handling.
                if (((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    submitPage()
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }
        (findCachedViewById(R.id.goButton) as MaterialButton).setOnClickListener(AboutIconClickListener(this))
        inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        (findCachedViewById(R.id.editText) as TextView?)?.requestFocus()
    }

    override fun clearViewCache() {
        findViewCache.clear()
    }

}
