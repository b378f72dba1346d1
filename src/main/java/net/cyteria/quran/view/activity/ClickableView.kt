/*
 * Function object that makes any view passed to it clickable.
 */
package net.cyteria.quran.view.activity

import android.view.View

object ClickableView : (View) -> Unit {
    override fun invoke(view: View) {
        view.isClickable = true
    }
}
