/*
 * Contract for objects that are told when a stored ayah range changes.
 */
package app.ui

import net.cyteria.quran.store.AyahRange

interface StoreChangeListener {
    fun onStoreChanged(range: AyahRange)
}
