package audio

import android.view.MotionEvent
import android.view.View
import net.cyteria.quran_persian.R

/**
 * The repeat count labels lie over their buttons: a touch on a label goes to the button under it.
 */
object LabelTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val buttonId = if (v.id == R.id.repeatButtonTextView) R.id.repeatButton else R.id.repeatRangeButton
        val button = (v.parent as? View)?.findViewById<View>(buttonId) ?: return false
        return button.dispatchTouchEvent(event)
    }
}
