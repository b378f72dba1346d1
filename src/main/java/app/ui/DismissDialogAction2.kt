/*
 * Wraps a DialogInterface as a no-argument function, so it can be called wherever a plain callback
 * is expected.
 */
package app.ui

import android.content.DialogInterface

class DismissDialogAction2(private val dialog: DialogInterface): () -> Unit {
    /**
     * Dismisses the dialog.
     */
    override fun invoke() {
        dialog.dismiss()
    }
}
