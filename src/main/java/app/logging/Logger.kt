package app.logging

import android.util.Log

/**
 * The app's log, written to android.util.Log under one tag.
 */
object Logger {
    private const val TAG = "Quran"

    fun log(priority: Int, t: Throwable?, msg: String) {
        Log.println(priority, TAG, if (t == null) msg else msg + "\n" + Log.getStackTraceString(t))
    }

    val instance: Logger get() = this

    fun log(msg: String?) = log(Log.INFO, null, msg ?: "")

    fun d(msg: String?) = log(Log.DEBUG, null, msg ?: "")

    fun error(msg: String?) = log(Log.ERROR, null, msg ?: "")
}
