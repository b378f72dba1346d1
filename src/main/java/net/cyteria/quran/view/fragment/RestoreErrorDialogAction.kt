package net.cyteria.quran.view.fragment

import com.kaopiz.kprogresshud.y

import dialog.ProgressDialogBuilder

import net.cyteria.quran_persian.R

/**
 * Uses the constructor's fragment and ignores the invoke argument. Needs an attached fragment
 * because of requireContext().
 */
class RestoreErrorDialogAction(private val fragment: PreferencesFragment) : (PreferencesFragment) -> Unit {
    override fun invoke(it: PreferencesFragment) {
        ProgressDialogBuilder(fragment.requireContext(), R.style.AlertDialogTheme)
                .setTitle("Error Restoring Backup")
                .setMessage("An error occurred while trying to restore backup. Please check the restore file and try again.")
                .setPositiveButton("OK", null)
                .create()
                .y()
    }
}
