package app.tracking

import analytics.EventProvider
import analytics.Trackable
import android.content.Context
import app.logging.Logger

/**
 * Records analytics events in the app's log.
 */
class EventTracker(val context: Context) : EventProvider {
    override fun track(event: Trackable) {
        Logger.d("Event " + event.name(this) + " " + event.properties(this))
    }
}
