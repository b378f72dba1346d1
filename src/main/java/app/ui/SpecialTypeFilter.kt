/*
 * Predicate that is true only for the reciter whose id is 17.
 */
package app.ui

import app.recitation.Reciter

object SpecialTypeFilter : (Reciter) -> Boolean {

    override fun invoke(reciter: Reciter): Boolean {
        return reciter.id == 17
    }
}
