/*
 * Function object mapping a Reciter to its mediumName.
 */
package app.ui

import app.recitation.Reciter

internal object ElementValueSelector: ((Reciter) -> CharSequence) {
    override fun invoke(reciter: Reciter) = reciter.mediumName
}
