package analytics

/**
 * An analytics event: its name and properties as a given provider wants them.
 */
interface Trackable {
    fun name(provider: EventProvider): String
    fun properties(provider: EventProvider): HashMap<String, Any?>
}
