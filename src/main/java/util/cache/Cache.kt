package util.cache

import analytics.EventProvider
import analytics.Trackable

/**
 * Hands each logged event to every registered provider.
 */
class Cache<T : Trackable> {
    val listeners: MutableList<EventProvider> = mutableListOf()

    fun logEvent(event: T) {
        listeners.forEach { it.track(event) }
    }
}
