/*
 * Handles accepting permanent file saving by turning that setting on, then showing the
 * save-permanently alert with the callback wrapped in EnableCallbackWrapper.
 */
package net.cyteria.quran.view.activity

import net.cyteria.quran.store.SettingsManager

class EnableDownloadAction(activity: MainActivity, callback: () -> Unit) : Function0<Unit> {
    private val activity: MainActivity = activity

    private val callback: () -> Unit = callback

    override fun invoke() {
        SettingsManager.Download.instance.setShouldSaveFilePermanently(true)
        MainActivity.showSavePermanentlyAlert(activity, EnableCallbackWrapper(callback))
    }
}
