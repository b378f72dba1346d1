package app.audio

import android.content.DialogInterface

/**
 * A dialog button that runs one action. kind tells the prompts' buttons apart (12 to 14 on the
 * download list, 17 to 19 on the recitation list); each only runs its action.
 */
class DialogClickListener(private val action: () -> Unit, val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        action()
    }
}
