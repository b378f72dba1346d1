/*
 * Handles clicks on a download row, with value choosing the role: 1 toggles the part's download, 0
 * asks for deletion and any other value selects the part. Starting a download first reports
 * onPartDownload. When the cellular prompt setting for the part's kind is on and the active
 * network is cellular, a dialog is built whose buttons decide whether onPartDownloadStart runs.
 * Approving through either Yes or Don't ask again also sets the download scheduler running, while
 * Cancel rebinds the row to its part.
 */
package app.audio

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.appcompat.app.AlertDialog.Builder as ProgressDialogBuilder
import app.recitation.Recitation
import com.kaopiz.kprogresshud.AppUtils.styleDialogButtons
import net.cyteria.quran.App
import net.cyteria.quran.store.DownloadManager as DownloadScheduler
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran_persian.R
import app.audio.getStringFormatted as getString

class PlayerClickListener(private val owner: DownloadViewHolder, private val value: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (value) {
            1 -> {
                // While the delete button is hidden, download taps on this row are ignored.
                if (owner.deleteButton.visibility == View.GONE) return
                val listener = owner.listener
                if (owner.isDownloading || owner.isDownloaded) {
                    // Tapping a part that is downloading or already downloaded removes it from the
                    // download manager, with startNextJob set.
                    DownloadScheduler.instance.removeAudioPart(owner.audioPart, startNextJob = true)
                } else {
                    listener?.onPartDownload(owner, owner.audioPart)
                    // onPartDownloadStart is held in block so that it runs either at once or only
                    // after the cellular choice.
                    val block: () -> Unit = {
                        listener?.onPartDownloadStart(owner, owner.audioPart)
                    }
                    // ask download permission
                    val recitation = owner.audioPart.recitation
                    val isTafsir = recitation.kind == Recitation.Kind.Tafsir
                    // Tafsir and other recitations keep separate cellular prompt settings.
                    val show = if (isTafsir) {
                        SettingsManager.Download.instance.isShowTafsirCellular
                    } else {
                        SettingsManager.Download.instance.isShowRecitationCellular
                    }
                    val manager = App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // No active network, no capabilities or any exception during the lookup all
                    // count as not cellular.
                    val isCellular = try {
                        manager.getNetworkCapabilities(manager.activeNetwork)
                                ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
                    } catch (e: Exception) {
                        false
                    }
                    // The prompt is built only when both are true; with the prompt off or on a
                    // non-cellular network the download starts directly.
                    if (show && isCellular) {
                        val allowCallback: () -> Unit = {
                            // Yes
                            DownloadScheduler.instance.running = true
                            block.invoke()
                        }
                        // Turns the prompt off for this kind only, then carries on as Yes does.
                        val doNotAskAgainCallback: () -> Unit = {
                            // Don't ask again
                            if (isTafsir) {
                                SettingsManager.Download.instance.setShowTafsirCellular(false)
                            } else {
                                SettingsManager.Download.instance.setShowRecitationCellular(false)
                            }
                            DownloadScheduler.instance.running = true
                            block.invoke()
                        }
                        // Cancel skips onPartDownloadStart and rebinds the row to its current
                        // part.
                        val cancelCallback: () -> Unit = {
                            // Cancel
                            owner.bindPart(owner.audioPart)
                        }
                        val cellularAlertBuilder = ProgressDialogBuilder(owner.surahNameView.context, R.style.AlertDialogTheme).apply {
                            setTitle(getString(R.string.Main_Alert_CellularDownloadAsk_Title))
                            setMessage(getString(R.string.Main_Alert_CellularDownloadAsk_Message))
                            setPositiveButton(getString(R.string.Main_Alert_CellularDownloadAsk_Yes),
                                    DialogInterface.OnClickListener { _, _ ->
                                        allowCallback.invoke()
                                    })
                            setNeutralButton(getString(R.string.Main_Alert_CellularDownloadAsk_DoNotAskAgain),
                                    DialogInterface.OnClickListener { _, _ ->
                                        doNotAskAgainCallback.invoke()
                                    })
                            setNegativeButton(getString(R.string.Main_Alert_CellularDownloadAsk_Cancel),
                                    DialogInterface.OnClickListener { _, _ ->
                                        cancelCallback.invoke()
                                    })
                        }
                        val dialog = cellularAlertBuilder.create().apply {
                            // Touches outside the dialog don't dismiss it.
                            setCanceledOnTouchOutside(false)
                        }
                        dialog.styleDialogButtons()
                    } else {
                        block.invoke()
                    }
                }
            }
            // Delete is reported whatever the delete button's visibility.
            0 -> {
                owner.listener?.onPartDelete(owner, owner.audioPart)
            }
            else -> {
                // Selection is ignored while the delete button is hidden.
                if (owner.deleteButton.visibility == View.GONE) return
                owner.listener?.onPartSelected(owner, owner.audioPart)
            }
        }
    }
}
