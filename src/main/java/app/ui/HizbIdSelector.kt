/*
 * Function object that maps a Translation to its id.
 */
package app.ui

import app.model.Translation

object HizbIdSelector : Function1<Translation, Any?> {
    override fun invoke(translation: Translation): Any? = translation.id
}
