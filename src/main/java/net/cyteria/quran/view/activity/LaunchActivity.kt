/*
 * Splash entry point that forwards to MainActivity. A launcher start that arrives inside an
 * existing task finishes at once. Otherwise it builds a MainActivity intent with CLEAR_TOP and
 * SINGLE_TOP, copying the action and the requestCode and idAyah extras. When this activity is not
 * the task root, that intent is started immediately. Otherwise SplashHandOff is posted 100 ms
 * after the splash layout's first global layout, carrying the start time.
 */
package net.cyteria.quran.view.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import net.cyteria.quran_persian.R
import app.audio.LocaleFormatter
import java.util.Date

class LaunchActivity : AppCompatActivity() {

    val splashDelay = 1500

    override fun onCreate(savedInstanceState: Bundle?) {

        setTheme(R.style.AppTheme_LauncherActivity)
        super.onCreate(savedInstanceState)
        // Stops a launcher tap from stacking a second splash on top of a task that is already
        // running.
        if(!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null){
            val action = intent.action
            val isMainAction = action.equals(Intent.ACTION_MAIN, false)
            if ( isMainAction) {
                finish()
                return
            }
        }

        setContentView(R.layout.activity_launch)

        val launchIntent = Intent(this@LaunchActivity, MainActivity::class.java)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        launchIntent.action = intent.action
        // Extras are copied only when present, so MainActivity can still tell a missing extra from
        // the default 0.
        if (intent.hasExtra("requestCode")) {
            launchIntent.putExtra("requestCode", intent.getIntExtra("requestCode", 0))
        }

        if (intent.hasExtra("idAyah")) {
            launchIntent.putExtra("idAyah", intent.getIntExtra("idAyah", 0))
        }


        val startTime = Date()

        // Phones are held in portrait, using the sensor for the two portrait directions; tablets
        // keep their default orientation.
        if (!LocaleFormatter.isTablet(this@LaunchActivity)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        if (!isTaskRoot) {
            startActivity(launchIntent)
            finish()
            return
        }

        val layoutView = findViewById<ConstraintLayout>(R.id.view)

        layoutView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                // The listener is removed before posting, so the hand-off is scheduled only once.
                findViewById<ConstraintLayout>(R.id.view).viewTreeObserver.removeOnGlobalLayoutListener(this)

                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(SplashHandOff(startTime, this@LaunchActivity, launchIntent), 100)
            }

        })

    }
}
