/*
 * Gates a callback behind a one-time question about saving downloads permanently. If that question
 * has already been shown, the callback runs at once. Otherwise the dialog is shown, and both the
 * enable and disable choices are given the same callback, so either answer continues the flow.
 */
package net.cyteria.quran.view.activity

import net.cyteria.quran.store.SettingsManager

class EnableSavePermanentlyCheck(private val callback: () -> Unit,private val activity: MainActivity) : () -> Unit {
    override fun invoke() {

        if(!SettingsManager.Download.instance.isSavePermanentlyAskShown) {
            val enableDownloadAndSync = EnableDownloadAndSync(activity, callback)
            val disableDownloadAndSync = DisableDownloadAndSync(activity, callback)
            MainActivity.showSavePermanentlyDialog(activity, enableDownloadAndSync, disableDownloadAndSync)
        }
        else {
            callback()
        }
    }
}
