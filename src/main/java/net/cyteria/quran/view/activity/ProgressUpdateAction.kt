/*
 * Shows download progress on the HUD as a whole percentage, truncated by toInt, so a fraction of
 * 0.456 shows 45 and the label "45 %".
 */
package net.cyteria.quran.view.activity

import download.DownloadProgress

class ProgressUpdateAction(activity: MainActivity) : Function1<DownloadProgress, Unit> {
    private val activity: MainActivity = activity

    override fun invoke(progress: DownloadProgress) {
        activity.progressHud?.setProgress((progress.fraction * 100).toInt())
        activity.progressHud?.setLabel("${(progress.fraction * 100).toInt()} %")
    }
}
