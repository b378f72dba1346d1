/*
 * Base for the app's dialogs. On each resume it sizes the window from dimension resources, capped
 * at 90% of the screen, and attaches a ViewTouchListener to the decor view. It sets the dialog
 * animation on start and empties viewCache when the view is destroyed.
 */
package app.ui

import android.util.DisplayMetrics
import android.view.View
import androidx.fragment.app.DialogFragment
import net.cyteria.quran_persian.R

open class BaseDialogFragment : DialogFragment() {
    protected val viewCache = mutableMapOf<Int, View>()

    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * horizontalMargin and verticalMargin hold the final window width and height. For example, on
     * a 1080 by 1920 px screen a 1200 px width dimension becomes 972 px. GoToPageDialog takes its
     * height from go_to_page_detailView_height instead.
     */
    override fun onResume() {
        super.onResume()
        val width = (if(this is GoToPageDialog) resources else resources).getDimension(R.dimen.detailView_width)
        val desiredWidth = resources.getDimension(R.dimen.detailView_width)* 1.0
        val desiredHeight = (if(this is GoToPageDialog) resources else resources).getDimension(if(this is GoToPageDialog) R.dimen.go_to_page_detailView_height else R.dimen.detailView_height) * 1.0
        val metrics = DisplayMetrics()
        dialog?.window?.windowManager?.defaultDisplay?.getMetrics(metrics)
        // The dialog never takes more than 90% of the screen in either direction
        val maxHeight: Double = 0.90 * metrics.heightPixels
        val maxWidth: Double = 0.90 * metrics.widthPixels
        val horizontalMargin = maxWidth.coerceAtMost(desiredWidth)
        val verticalMargin = desiredHeight.coerceAtMost(maxHeight)
        dialog?.window?.setLayout(horizontalMargin.toInt(), verticalMargin.toInt())
        dialog?.window?.decorView?.let {
            it.setOnTouchListener(ViewTouchListener(it, this))
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

   /**
    * Subclasses may override this to release more per-view state, and should call super so the
    * cache is still cleared.
    */
   protected open fun clearViewCache() {
        viewCache.clear()
    }
}
