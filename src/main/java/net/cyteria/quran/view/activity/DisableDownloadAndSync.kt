/*
 * Follows the same steps as DisableDownloadAction: it turns permanent saving off, then shows the
 * save-permanently alert with the callback wrapped in DisableCallbackWrapperTwo.
 */
package net.cyteria.quran.view.activity

import net.cyteria.quran.store.SettingsManager

class DisableDownloadAndSync(activity: MainActivity, callback: () -> Unit) : Function0<Unit> {
    private val activity: MainActivity = activity

    private val callback: () -> Unit = callback

    override fun invoke() {
        SettingsManager.Download.instance.setShouldSaveFilePermanently(false)
        MainActivity.showSavePermanentlyAlert(activity, DisableCallbackWrapperTwo(callback))
    }
}
