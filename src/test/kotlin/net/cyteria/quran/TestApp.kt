package net.cyteria.quran

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import net.cyteria.quran.other.AudioPlayer
import net.cyteria.quran.store.DownloadManagerService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric's stand-in for the app under test (it takes `Test` + the manifest's application
 * class when one exists): the App itself, plus what Android does and Robolectric doesn't: at
 * process start, before the App's onCreate, the merged manifest's androidx.startup provider is
 * created (it sets up ProcessLifecycleOwner, which the App observes); when an activity binds the
 * download or the playback service, the service is created and its binder handed to the
 * connection; each app starts with FileProvider's path cache empty, as a new process does
 * (Robolectric keeps the JVM between tests, and the cache would keep an earlier test's data folder);
 * and there is an MP3 decoder (Robolectric has none, so ExoPlayer would skip the audio of the
 * recitation clips): it gives each MPEG frame its length of silent 16-bit PCM.
 */
class TestApp : App() {
    override fun onCreate() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        super.onCreate()
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder").setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }).build()).build())
        ShadowMediaCodec.addDecoder("mp3.decoder", ShadowMediaCodec.CodecConfig(4096, 4608) { input, output ->
            if (input.remaining() < 4) return@CodecConfig
            val header = ByteArray(4).also { input.get(it) }
            // 1152 samples in an MPEG-1 frame, 576 in MPEG-2 and 2.5; mono or two channels.
            val samples = if ((header[1].toInt() shr 3) and 3 == 3) 1152 else 576
            val channels = if ((header[3].toInt() shr 6) and 3 == 3) 1 else 2
            output.put(ByteArray(2 * samples * channels))
            input.position(input.limit())
        })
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
