package net.cyteria.quran

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import androidx.startup.InitializationProvider
import net.cyteria.quran.other.AudioPlayer
import net.cyteria.quran.store.DownloadManagerService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric's stand-in for the app under test (it takes `Test` + the manifest's application
 * class when one exists): the App itself, plus what Android does and Robolectric doesn't: at
 * process start, before the App's onCreate, the merged manifest's androidx.startup provider is
 * created (it sets up ProcessLifecycleOwner, which the App observes); and when an activity binds
 * the download or the playback service, the service is created and its binder handed to the
 * connection.
 */
class TestApp : App() {
    override fun onCreate() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        super.onCreate()
        bind(DownloadManagerService::class.java)
        bind(AudioPlayer::class.java)
    }

    private fun bind(serviceClass: Class<out Service>) {
        val service = Robolectric.buildService(serviceClass).create().get()
        val intent = Intent(this, serviceClass)
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(this, serviceClass), service.onBind(intent))
    }
}
