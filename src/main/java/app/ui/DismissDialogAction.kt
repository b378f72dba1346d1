/*
 * Wraps a dialog as a no-argument function that dismisses it.
 */
package app.ui

import android.content.DialogInterface

internal class DismissDialogAction(private val dialog: DialogInterface) : () -> Unit {

    override fun invoke() {
        dialog.dismiss()
    }
}
