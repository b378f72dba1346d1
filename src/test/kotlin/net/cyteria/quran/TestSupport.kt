package net.cyteria.quran

import android.os.Looper
import com.androidnetworking.AndroidNetworking
import contentserver.ContentServer
import net.cyteria.quran.view.activity.LaunchActivity
import net.cyteria.quran.view.activity.MainActivity
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.time.Duration

/** Launcher → splash → the reader, the way a user starts the app. */
fun startReader(): MainActivity = readerController().get()

/** startReader's reader with the controller that drives its life: leave it (stop) and come back (restart), or recreate it as a rotation does. */
fun readerController(): ActivityController<MainActivity> {
    val splash = Robolectric.buildActivity(LaunchActivity::class.java).setup()
    val launch = splash.get()
    // The splash counts its delay on the wall clock (Date), so the test waits it out.
    Thread.sleep(launch.splashDelay.toLong())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    val next = shadowOf(launch).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    val reader = Robolectric.buildActivity(MainActivity::class.java, next).setup()
    // The splash finished itself; Android stops and destroys it once the reader is up.
    splash.pause().stop().destroy()
    return reader.also { shadowOf(Looper.getMainLooper()).idle() }
}

/**
 * The local content server with the sample files under tools/contentserver, and the local mirror
 * setting pointed at it. Every other host is refused before any connection (its name goes to
 * [refused]), so no test reaches the fixed mirrors.
 */
fun startLocalMirror(refused: MutableList<String>? = null): ContentServer {
    val server = ContentServer.start(File("tools/contentserver"))
    System.setProperty("quran.localMirror", server.mirrorUrl)
    AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), OkHttpClient.Builder().dns(object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            if (hostname == "127.0.0.1") return listOf(InetAddress.getLoopbackAddress())
            refused?.add(hostname)
            throw UnknownHostException("$hostname refused in tests")
        }
    }).build())
    return server
}

fun stopLocalMirror(server: ContentServer) {
    System.clearProperty("quran.localMirror")
    server.stop()
}
