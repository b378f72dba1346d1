/*
 * Writes the item's result label into the stored view's top-end text and ignores the invoked
 * argument.
 */
package app.audio

import app.model.SearchItem
import net.cyteria.quran.other.SearchResultViewHolder

internal class TextUpdateCallback(
        private val view: SearchResultViewHolder, private val item: SearchItem
): Function1<SearchResultViewHolder, Unit> {

    override operator fun invoke(it: SearchResultViewHolder) {
        view.topEndText.text = item.resultLabel
    }
}
