package utils

import android.os.SystemClock
import android.util.Log

/**
 * Logs how long a named piece of work took, from begin(name) to end(name).
 */
object PerformanceLog {
    private val starts = HashMap<String, Long>()

    @Synchronized
    fun begin(name: String) {
        starts[name] = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun end(name: String) {
        val start = starts.remove(name) ?: return
        Log.d("PerformanceLog", "$name: ${SystemClock.elapsedRealtime() - start} ms")
    }
}
