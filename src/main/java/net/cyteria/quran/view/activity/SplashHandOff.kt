package net.cyteria.quran.view.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import net.cyteria.quran_persian.R
import java.util.Date

/**
 * Posted by LaunchActivity after its first layout: waits out the rest of splashDelay counted from
 * startTime, then starts MainActivity with a fade and closes the splash.
 */
class SplashHandOff(val startTime: Date, val activity: LaunchActivity, val intent: Intent) : Runnable {

    override fun run() {
        val remaining = activity.splashDelay - (Date().time - startTime.time)
        if (remaining > 0) {
            Handler(Looper.getMainLooper()).postDelayed(this, remaining)
            return
        }
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        activity.finish()
    }
}
