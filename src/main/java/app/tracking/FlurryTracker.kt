package app.tracking

import analytics.EventProvider
import analytics.Trackable
import android.content.Context
import com.flurry.android.FlurryAgent

/**
 * Sends analytics events to Flurry, under the session App started with apiKey.
 */
class FlurryTracker(val context: Context, val apiKey: String) : EventProvider {
    override fun track(event: Trackable) {
        val params = HashMap<String, String>()
        event.properties(this).forEach { (k, v) -> if (v != null) params[k] = v.toString() }
        FlurryAgent.logEvent(event.name(this), params)
    }
}
