package gesture

import app.ui.PageFragment
import com.alexvasilkov.gestures.GestureController
import com.alexvasilkov.gestures.State

/**
 * Keeps the page's zoom button icon in step with the zoom of its gesture frame.
 */
class ZoomStateListener(private val fragment: PageFragment) : GestureController.OnStateChangeListener {

    override fun onStateChanged(state: State) {
        fragment.updateZoomIcon()
    }

    override fun onStateReset(oldState: State, newState: State) {
        fragment.updateZoomIcon()
    }
}
