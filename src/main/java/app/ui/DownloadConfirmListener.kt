/*
 * Handles the confirm button of the recitation download dialog. It records that the initial
 * download was accepted, then compares free against needed bytes. With too little space it builds
 * a no-space alert; otherwise it logs an event, may set the current recitation, and either builds
 * a cellular confirmation dialog or goes straight to postAndFinish on the fragment. All inputs
 * come from the constructor and are copied to locals in onClick.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.appcompat.app.AlertDialog
import app.audio.DialogClickListener
import app.audio.ResourceFunctions as ResourceUtils
import app.audio.stringCache
import app.ui.DialogDismissListener as DismissClickListener
import androidx.appcompat.app.AlertDialog.Builder as ProgressDialogBuilder
import app.logging.Logger as AppLog
import com.kaopiz.kprogresshud.AppUtils.styleDialogButtons
import app.model.AnalyticsEvent
import app.recitation.Recitation
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.view.fragment.RecitationListFragment
import net.cyteria.quran_persian.R

class DownloadConfirmListener(
        private val freeBytes: Long,
        private val neededBytes: Long,
        private val fragment: RecitationListFragment,
        private val recitations: List<Recitation>,
        private val recitation: Recitation?
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        val free: Long = this.freeBytes
        val needed: Long = this.neededBytes
        val listFragment: RecitationListFragment = this.fragment
        val recitationList: List<Recitation?> = this.recitations
        val selectedRecitation: Recitation? = this.recitation


        // Stored before the space check, so acceptance is saved even when the no-space alert
        // follows.
        SettingsManager.Download.setInitialDownloadAccepted(true)

        // Equal amounts count as too little: free 100 and needed 100 give 0, which takes the
        // no-space branch.
        val difference = free - needed
        if (difference <= 0) {
            AppLog.get().log("$free - $needed")


            val builder = ProgressDialogBuilder(
                    listFragment.requireContext(),
                    R.style.AlertDialogTheme
            )
            builder.setMessage(ResourceUtils.getStringFormatted(R.string.Main_Alert_NoSpace_Message))
            builder.setPositiveButton(
                    ResourceUtils.getStringFormatted(R.string.Main_Alert_DownloadFailed_OK),
                    DismissClickListener.INSTANCE
            )
            builder.create().styleDialogButtons()
        } else {
            // first() needs a non-empty recitation list; an empty one throws.
            stringCache.logEvent(
                    AnalyticsEvent.InitialDownloadAsk2("Download", recitationList.first())
            )

            // With a null recitation the current recitation setting is left as it was.
            if (selectedRecitation != null) {
                SettingsManager.Player.setCurrentRecitation(selectedRecitation)
            }

            val askOnCellular: Boolean = SettingsManager.Download.isShowRecitationCellular
            val connectivityManager = listFragment.activity
                    ?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Cellular is assumed only when the active network reports the cellular transport; a
            // null network or capabilities, or any exception, counts as not cellular.
            val hasTransport = try {
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                        ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
            }
                catch(e: Exception) {
                    false
                }

            // The prompt appears only when the setting asks for it and the network is cellular; in
            // every other case the download proceeds at once.
            if (askOnCellular && hasTransport) {
                val startAction = RefreshListAction(listFragment, recitationList as List<Recitation>)
                val doNotAskAction = ResetDownloadsAction(false, listFragment, recitationList as List<Recitation>)
                // The cancel action needs the dialog that was clicked, so a null dialog throws
                // here.
                val cancelAction = DismissDialogAction2(di!!)


                val builder = ProgressDialogBuilder(
                        listFragment.requireContext(),
                        R.style.AlertDialogTheme
                )

                builder.setTitle(
                        ResourceUtils.getStringFormatted(R.string.Main_Alert_CellularDownloadAsk_Title)
                )
                builder.setMessage(
                        ResourceUtils.getStringFormatted(R.string.Main_Alert_CellularDownloadAsk_Message)
                )
                builder.setPositiveButton(
                        ResourceUtils.getStringFormatted(R.string.Main_Alert_CellularDownloadAsk_Yes),
                        DialogClickListener(startAction, 17)
                )
                builder.setNeutralButton(
                        ResourceUtils.getStringFormatted(R.string.Main_Alert_CellularDownloadAsk_DoNotAskAgain),
                        DialogClickListener(doNotAskAction, 18)
                )
                builder.setNegativeButton(
                        ResourceUtils.getStringFormatted(R.string.Main_Alert_CellularDownloadAsk_Cancel),
                        DialogClickListener(cancelAction, 19)
                )

                val dialog: AlertDialog = builder.create()
                // Touching outside does not dismiss it, so one of the three buttons must be used.
                dialog.setCanceledOnTouchOutside(false)
                dialog.styleDialogButtons()
            } else {
                listFragment.postAndFinish(recitationList as List<Recitation>)
            }
        }
    }


}
