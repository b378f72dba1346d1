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

    // The callers reach the one log under several names; each gives the log itself.
    @JvmStatic val instance: Logger get() = this
    @JvmName("instanceOf") fun getInstance(): Logger = this
    fun instance(): Logger = this
    fun get(): Logger = this
    fun current(): Logger = this
    fun logger(): Logger = this
    fun downloads(): Logger = this
    fun general(): Logger = this
    fun timing(): Logger = this

    fun log(msg: String?) = log(Log.INFO, null, msg ?: "")

    fun info(msg: String?) = log(msg)

    fun track(event: Any) = log(event.toString())

    fun d(msg: String?) = log(Log.DEBUG, null, msg ?: "")

    fun debug(msg: String?) = d(msg)

    fun error(msg: String?) = log(Log.ERROR, null, msg ?: "")

    fun logError(msg: String?) = error(msg)
}
