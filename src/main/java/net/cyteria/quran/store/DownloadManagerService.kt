/*
 * A bound service that reports overall download progress. Clients bind to it, get the service
 * object through DownloadBinder and call publishProgress with the current progress of every
 * download. That method sums the downloads and lets through at most one update per 500 ms. On the
 * main thread it refreshes the progress notification through updateNotification and sends a
 * synchronous local broadcast, which does nothing on screen until ProgressNotifier.builder is set.
 */
package net.cyteria.quran.store

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.formatFileSize
import download.DownloadProgress
import net.cyteria.quran.App
import net.cyteria.quran_persian.R
import java.util.Date

/**
 * Background download manager service.
 */
@SuppressLint("Registered")
open class DownloadManagerService : Service() {
    /**
     * A local binder: clients in the same process cast the IBinder from onBind and read service to
     * call its methods directly.
     */
    inner class DownloadBinder : Binder() {
        val service get() = this@DownloadManagerService
    }

    private val binder = DownloadBinder()

    /**
     * Time of the last progress post; it is null until the first one, so the first call is never
     * throttled.
     */
    private var lastProgressTime: Date? = null

    @Suppress("DEPRECATION")
    var wifiLock: WifiManager.WifiLock = (App.appContext.applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "QuranDownloadAudioLock")

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * Holds the fixed notification id 2001, the channel id and the builder that updateNotification
     * edits and posts again.
     */
    inner class ProgressNotifier {

        val notificationId = 2001
        val channelId = "quran_persian_download_manager"

        val notificationManager: NotificationManager = with(App.appContext) {
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }

        var builder: NotificationCompat.Builder? = null

        var backgroundColor: Int = ContextCompat.getColor(App.appContext, R.color.colorBackground)
    }

    var progressNotifier = ProgressNotifier()

    /**
     * Sums up the progress of all downloads and posts the total to the main thread,
     * at most once every 500 ms unless [forceUpdate] is set.
     */
    fun publishProgress(progressForAllDownloadsId: Map<String, DownloadProgress>, forceUpdate: Boolean = false) {

        val lastProgressTime = this.lastProgressTime
        if (lastProgressTime != null && !forceUpdate) {
            // With forceUpdate false, a call within 500 ms of the last post is dropped, for
            // example one made 300 ms after it.
            if (Date().time - lastProgressTime.time < 500) {
                return
            }
        }

        try {
            @Suppress("NAME_SHADOWING")
            val progressForAllDownloadsId = progressForAllDownloadsId.toList()

            val progressForAllDownloads = progressForAllDownloadsId.map { it.second }

            var newTotalProgress = 0L
            var newTotalTotal = 0L

            // Downloads at 30 of 100 and 20 of 100 bytes give one DownloadProgress of 50 of 200.
            progressForAllDownloads.forEach {
                newTotalProgress += it.downloaded
                newTotalTotal += it.total
            }

            val totalProgress = DownloadProgress(newTotalTotal).apply {
                downloaded = newTotalProgress
            }

            // The notification and broadcast run on the main thread; sendBroadcastSync delivers to
            // local receivers before returning, and any exception there is swallowed.
            Handler(Looper.getMainLooper()).post {
                try {
                    updateNotification(totalProgress)
                    LocalBroadcastManager.getInstance(App.appContext).sendBroadcastSync(Intent(
                            DownloadBroadcastEvents.progress).apply {
                        putExtra("progress", totalProgress)
                        putExtra("id", totalProgress.downloaded.toInt())
                    })
                } catch (ex: Exception) {
                }
            }
            // The timestamp is taken when the post is queued, not when it runs.
            this.lastProgressTime = Date()
        } catch (e: Exception) {
            // Progress updates are best effort
        }
    }

    /**
     * Shows the summed progress in the foreground notification: "done / total" and the percentage.
     */
    fun updateNotification(p: DownloadProgress) {
        // The percentage is the rounded fraction, so 0.256 gives 26; it drives both the 0 to 100
        // progress bar and the sub-text.
        val percent = Math.round(p.fraction * 100).toInt()
        progressNotifier.builder?.setContentText("${p.downloaded.formatFileSize()} / ${p.total.formatFileSize()}")
        progressNotifier.builder?.setSubText("$percent%")
        progressNotifier.builder?.setProgress(100, percent, false)
        // Each builder call is null-guarded, so without a builder nothing is posted.
        progressNotifier.builder?.let { progressNotifier.notificationManager.notify(progressNotifier.notificationId, it.build()) }
    }

    companion object
}
