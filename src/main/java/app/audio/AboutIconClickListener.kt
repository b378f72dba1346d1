package app.audio

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.preference.Preference
import app.ui.GoToPageDialog
import app.ui.PolicyFragment

/**
 * One click listener for several screens' buttons, chosen by the constructor that built it.
 * Go-to-page dialog: its Go button submits the typed page.
 * About row in the settings: the app icon opens the app's web site.
 * Policy screen: its button closes the screen the way the back key does.
 */
class AboutIconClickListener private constructor(private val kind: Int, private val owner: Any) : View.OnClickListener {

    constructor(dialog: GoToPageDialog) : this(0, dialog)
    constructor(preference: Preference) : this(1, preference)
    constructor(fragment: PolicyFragment) : this(2, fragment)

    override fun onClick(view: View) {
        when (kind) {
            0 -> (owner as GoToPageDialog).submitPage()
            1 -> (owner as Preference).context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.baseUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            2 -> (owner as PolicyFragment).activity?.onBackPressed()
        }
    }
}
