/*
 * Background step of a backup restore: it imports from the file, then queues UI-thread actions for
 * the result.
 */
package net.cyteria.quran.view.fragment

import java.io.File

import com.kaopiz.kprogresshud.KProgressHUD

import net.cyteria.quran.store.BackupImporter

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class RestoreBackupAction(private val file: File, private val fragment: PreferencesFragment, private val hud: KProgressHUD) : (AnkoAsyncContext<PreferencesFragment>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<PreferencesFragment>) {
        try {
            BackupImporter.restoreBackup(file)
        } catch (e: Exception) {
            it.uiThread(RestoreErrorDialogAction(fragment))
            return
        } finally {
            file.delete()
            it.uiThread(DismissProgressAction(hud))
        }

        it.uiThread(ShowSuccessAnimationAction(fragment))
    }
}
