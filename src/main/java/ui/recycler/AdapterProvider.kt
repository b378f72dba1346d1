/*
 * When a BaseItemAdapter also implements this, bound rows show selectedItems as activated state.
 */
package ui.recycler

interface AdapterProvider {

    val adapter: BaseItemAdapter<*>

}
