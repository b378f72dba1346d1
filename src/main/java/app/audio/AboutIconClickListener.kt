package app.audio

import android.view.View
import app.ui.GoToPageDialog

/**
 * One click listener for several screens' buttons, chosen by the constructor that built it.
 * Go-to-page dialog: its Go button submits the typed page.
 */
class AboutIconClickListener private constructor(private val kind: Int, private val owner: Any) : View.OnClickListener {

    constructor(dialog: GoToPageDialog) : this(0, dialog)

    override fun onClick(view: View) {
        when (kind) {
            0 -> (owner as GoToPageDialog).submitPage()
        }
    }
}
