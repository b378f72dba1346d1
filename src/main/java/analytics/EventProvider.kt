package analytics

/**
 * An analytics destination that records events.
 */
interface EventProvider {
    fun track(event: Trackable)
}
