package ui.recycler

/**
 * Optional transformer applied by adapter to incoming items.
 */
interface ItemListTransformer : ItemDelegate {

    /**
     * Applied in setItems to a copy of the caller's list, before diffing and storing.
     */
    fun transform(list: List<Any>): List<Any>

}
