/*
 * Closes the page by calling the listener's onClose on any single tap on the list.
 */
package app.ui

class ListenerBridge(private val fragment: PageFragment) : RecyclerTouchListener.OnTapListener {
    override fun onSingleTap() {
        fragment.listener.onClose()
    }
}
