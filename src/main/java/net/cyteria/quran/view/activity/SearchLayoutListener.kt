/*
 * Once the search view has been laid out, shifts the action-mode close button beside it by 28 dp,
 * then unregisters itself so the shift happens only once.
 */
package net.cyteria.quran.view.activity

import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.SearchView
import net.cyteria.quran_persian.R
import app.audio.dpToPx

class SearchLayoutListener(private val view: SearchView, private val activity: TafsirActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val parentParent = view.parent.parent as View
        val v = parentParent.findViewById<View>(R.id.action_mode_close_button)
        // Layout direction 1 is right-to-left, so there the shift becomes -28 dp.
        val layoutDir = if (v != null && v.layoutDirection == 1) -1 else 1
        v?.translationX = activity.dpToPx(28f * layoutDir)
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
