package app.ui

import net.cyteria.quran.thirdparty.SegmentedButton

/**
 * Every button gets the same list this provider was built with.
 */
class SegmentedItemsProvider(private val items: List<String>) : (SegmentedButton) -> List<String> {
    /**
     * Returns the item labels for the segmented button.
     *
     * @param button The source SegmentedButton.
     * @return The list of item labels.
     */
    override fun invoke(button: SegmentedButton): List<String> = items
}
