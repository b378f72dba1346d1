/*
 * If the save-permanently question was already shown, runs the callback at once; otherwise it
 * shows the dialog with enable and disable actions that both carry the callback.
 */
package net.cyteria.quran.view.activity

import net.cyteria.quran.store.SettingsManager

class DownloadPermissionCheck(private val callback: () -> Unit, private val activity: MainActivity) : Function0<Unit> {

    override fun invoke() {
        if (SettingsManager.Download.instance.isSavePermanentlyAskShown) {
            callback()
        } else {
            MainActivity.showSavePermanentlyDialog(activity, EnableDownloadAction(activity, callback), DisableDownloadAction(activity, callback))
        }
    }
}
