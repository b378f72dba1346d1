/*
 * Service connection that, on connect, casts the binder to DownloadManagerService.DownloadBinder
 * and publishes its service in DownloadManager.service, the shared field through which other code
 * reaches the download service. The cast throws if a different binder arrives. Disconnection
 * leaves the field unchanged.
 */
package net.cyteria.quran.view.activity

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import net.cyteria.quran.store.DownloadManager
import net.cyteria.quran.store.DownloadManagerService

class PageChangeCallback : ServiceConnection {
    override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
        val binder: DownloadManagerService.DownloadBinder = iBinder as DownloadManagerService.DownloadBinder
        DownloadManager.service = binder.service
    }

    override fun onServiceDisconnected(name: ComponentName?) {}
}
