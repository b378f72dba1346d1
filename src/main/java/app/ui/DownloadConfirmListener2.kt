package app.ui

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.audio.DialogClickListener
import app.audio.ResourceFunctions as ResourceUtils
import androidx.appcompat.app.AlertDialog.Builder as ProgressDialogBuilder
import app.ui.DialogDismissListener as DismissOnClickListener
import app.recitation.Recitation
import com.kaopiz.kprogresshud.AppUtils.styleDialogButtons
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran_persian.R

/**
 * Checks the free space and, on cellular data, the download setting
 * before the fragment downloads all ayahs
 */
class DownloadConfirmListener2 (
    private val availableSpace: Long, private val requiredSpace: Long, private val fragment: DownloadManagerListFragment
) : DialogInterface.OnClickListener {
    /**
     * The space check comes first, so a full device never sees the cellular question.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        // check if the user has enough space
        if (availableSpace - requiredSpace <= 0) { // zero (or negative, totally doesn't make sense)
            // user does not have enough space
            val builder = ProgressDialogBuilder(fragment.requireContext(), R.style.AlertDialogTheme)
            val message = ResourceUtils.getStringFormatted(R.string.Main_Alert_NoSpace_Message)
            builder.setMessage(message)
            val okText = ResourceUtils.getStringFormatted(R.string.Main_Alert_DownloadFailed_OK)
            val dismissed: DialogInterface.OnClickListener = DismissOnClickListener.INSTANCE
            /* set up ok button */builder.setPositiveButton(okText, dismissed)
            val dialogAlert = builder.create()
            dialogAlert.styleDialogButtons()
            return
        }

        // user is possibly allowed to use on mobile data
        val isCellularAvailable: Boolean
        val connectivityManager = fragment.activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any failure here counts as "not cellular", and the download then starts without asking.
        // A null capabilities object, such as with no active network, also counts as false.
        isCellularAvailable = try {
            val actNetInfo = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(actNetInfo)
            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
        } catch (e: java.lang.Exception) {
            false
        }

        // check settings for showing this download warning on cellular
        val isShowCellularDownload: Boolean
        val recitation = fragment.recitation
        // Tafsir and recitation downloads each have their own cellular setting.
        val isTafsir = recitation.kind === Recitation.Kind.Tafsir
        isShowCellularDownload = if (isTafsir) SettingsManager.Download.instance.isShowTafsirCellular else SettingsManager.Download.instance.isShowRecitationCellular

        // if the user has cellular data available and (s)he has enabled
        // downloading only on WiFi, ask them again if (s)he wants to download
        // it now
        if (isShowCellularDownload && isCellularAvailable) {

            // prepare inputs for alert dialog
            val applyAction = ApplyPreferenceAction(fragment)
            val saveAction = SaveDownloadSettingAction(isTafsir, fragment)
            val dialogActionAction = DismissDialogAction2(dialog)

            // construct dialog
            val builder = ProgressDialogBuilder(fragment.requireContext(), R.style.AlertDialogTheme)

            // set up the title of dialog
            val title = ResourceUtils.getStringFormatted(R.string.Main_Alert_CellularDownloadAsk_Title)
            builder.setTitle(title)

            // set up the message of dialog
            val message = ResourceUtils.getStringFormatted(R.string.Main_Alert_CellularDownloadAsk_Message)
            builder.setMessage(message)

            // set up yes button
            val continueString = ResourceUtils.getStringFormatted(R.string.Main_Alert_CellularDownloadAsk_Yes) // YES
            val yesListener: DialogInterface.OnClickListener = DialogClickListener(applyAction, 12)
            builder.setPositiveButton(continueString, yesListener)

            // set up ask-again-next-time button
            val askAgainNextTime = ResourceUtils.getStringFormatted(R.string.Main_Alert_CellularDownloadAsk_DoNotAskAgain)
            val saveListener = DialogClickListener(saveAction, 13)
            builder.setNeutralButton(askAgainNextTime, saveListener)

            // set up the cancel button
            val cancel = ResourceUtils.getStringFormatted(R.string.Main_Alert_CellularDownloadAsk_Cancel)
            val cancelListener = DialogClickListener(dialogActionAction, 14)
            builder.setNegativeButton(cancel, cancelListener)
            val dialog2 = builder.create()
            // A tap outside cannot close the dialog, so the user must pick one of the three
            // buttons.
            dialog2.setCanceledOnTouchOutside(false)
            dialog2.styleDialogButtons()
            // Nothing is downloaded here; what happens next is left to the dialog buttons.
            return
        }

        // in this step we ask the fragment to actually download all the ayahs
        fragment.downloadAllAyahs()
    }
}
