package app.context

import android.annotation.SuppressLint
import android.content.Context

/**
 * The application context, set by App.onCreate.
 */
object ContextHolder {
    @SuppressLint("StaticFieldLeak")
    lateinit var context: Context
}
