/*
 * Builds the alert for a failed backup restore from the constructor fragment's context, not from
 * the callback argument.
 */
package net.cyteria.quran.view.fragment

import androidx.appcompat.app.AlertDialog
import com.kaopiz.kprogresshud.AppUtils

import net.cyteria.quran_persian.R

class RestoreErrorDialogAction(private val fragment: PreferencesFragment) : (PreferencesFragment) -> Unit {
    override fun invoke(it: PreferencesFragment) {
        val dialog = AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)
                .setTitle("Error Restoring Backup")
                .setMessage("An error occurred while trying to restore backup. Please check the restore file and try again.")
                .setPositiveButton("OK", null)
                .create()
        // styleDialogButtons is an extension declared in AppUtils, so it is brought into scope
        // with with().
        with(AppUtils) { dialog.styleDialogButtons() }
    }
}
