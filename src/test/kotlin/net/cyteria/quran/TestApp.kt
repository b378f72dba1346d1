package net.cyteria.quran

import android.content.ComponentName
import android.content.Intent
import net.cyteria.quran.store.DownloadManagerService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric's stand-in for the app under test (it takes `Test` + the manifest's application
 * class when one exists): the App itself, plus what Android does and Robolectric doesn't when an
 * activity binds the download service: the service is created and its binder handed to the
 * connection.
 */
class TestApp : App() {
    override fun onCreate() {
        super.onCreate()
        val service = Robolectric.buildService(DownloadManagerService::class.java).create().get()
        val intent = Intent(this, DownloadManagerService::class.java)
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(this, DownloadManagerService::class.java), service.onBind(intent))
    }
}
