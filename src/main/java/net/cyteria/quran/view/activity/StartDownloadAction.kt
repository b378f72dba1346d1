/*
 * Starts the downloads for a group of ayahs in the given recitations and shows a progress HUD
 * while they run. It loads the segment files, then asks ContentManager to queue timing, bismillah
 * and audio downloads. Only the audio queue reports progress. Its id is stored on the activity
 * along with the HUD. An exception anywhere in that sequence shows the download-failed dialog
 * instead, and no HUD appears.
 */
package net.cyteria.quran.view.activity

import android.os.Handler
import com.kaopiz.kprogresshud.KProgressHUD
import net.cyteria.quran.other.ResourceType
import net.cyteria.quran.store.AudioSegmentLoader
import net.cyteria.quran.store.AyahRange
import net.cyteria.quran.store.ContentManager
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran_persian.R
import app.quran.AyahGroup
import app.recitation.Recitation
import app.quran.ui.CancelListener
import app.audio.ResourceFunctions as ResourceUtils

class StartDownloadAction(
        private val group: AyahGroup,
        private val recitations: List<Recitation>,
        private val useCallback: Boolean,
        private val skipCallback: Boolean,
        private val activity: MainActivity,
        private val callback: () -> Unit,
        private val range: AyahRange,
        private val typeKey:Set<ResourceType>) : () -> Unit {

    override fun invoke() {

        val progressAction = ProgressUpdateAction(activity)
        val resultHandler = DownloadResultHandler(activity,recitations,group,callback,range,typeKey)
        var queueId: Int? = null

        try {
            val files = AudioSegmentLoader.loadSegments(group,recitations)
            // Handler() with no argument binds to the calling thread's looper, so invoke must run
            // on a thread that has one, such as the main thread.
            val progressCallback = ContentManager.ProgressCallback(Handler(), progressAction)
            val resultCallback = ContentManager.ResultCallback(Handler(), resultHandler)
            // Only the audio queue's id, the last one, is kept in queueId.
            ContentManager.createTimingQueue(recitations,true,false,1,null,null)
            // The bismillah queue reports results only when useCallback is true and skipCallback
            // is false. The audio queue always gets resultCallback, so in that case both queues
            // deliver to the same DownloadResultHandler.
            ContentManager.createBismillahQueue(recitations,true,false,1,null,if (useCallback && !skipCallback) resultCallback else null)
            queueId = ContentManager.createAudioQueue(files, SettingsManager.Download.instance.isShouldSaveFilePermanently,true,false,1,progressCallback, resultCallback)
        }
        catch (e: Exception) {
            activity.showDownloadFailedDialog()
        }
        // The HUD appears only when the audio queue was created.
        if (queueId != null) {
            activity.pendingRecitationId = queueId
            activity.progressHud = KProgressHUD(activity).run {
                setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                setLabel(ResourceUtils.getStringFormatted(R.string.Main_HUD_Downloading))
                setDetailsLabel("0 %")
                setMaxProgress(100)
                // With auto-dismiss off, the HUD stays up at 100 % until other code dismisses it.
                setAutoDismiss(false)
                setCancellable(true)
                setCancellable(CancelListener(activity, 2))
                setDimAmount(0.6f)
                show()
                // The builder itself is returned and becomes the activity's HUD, which the
                // progress and cancel handlers can reach.
                return@run this
            }
        }
    }



}
