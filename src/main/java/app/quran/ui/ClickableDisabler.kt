/*
 * Marks any view it receives as not clickable.
 */
package app.quran.ui

import android.view.View

object ClickableDisabler : (View) -> Unit {
	override fun invoke(it: View) {
		it.isClickable = false
	}
}
