package net.cyteria.quran

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import net.cyteria.quran.view.activity.LaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the program under Robolectric, the app's host here (README: "Start"): Robolectric creates
 * App from the manifest as Android does, LaunchActivity is launched as the launcher does, and each
 * activity that one starts is followed in turn. A PNG of every screen reached is saved under
 * target/screens. Not a test (its name keeps it out of `mvn test`): run with -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    @Test
    fun start() {
        val out = File(System.getProperty("screens", "target/screens")).apply { mkdirs() }
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var cls: Class<out Activity> = LaunchActivity::class.java
        var step = 1
        while (intent != null && step <= 5) {
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            // 3 s on both clocks: the splash counts its delay on the wall clock (Date).
            repeat(30) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            save(activity.window.decorView, File(out, "$step-${cls.simpleName}.png"))
            println("screen $step: ${cls.name} -> ${out.path}")
            intent = shadowOf(activity).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            cls = intent?.component?.className?.let { Class.forName(it) as Class<out Activity> } ?: break
            step++
        }
    }

    private fun save(view: View, file: File) {
        val w = 1080
        val h = 1920
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
