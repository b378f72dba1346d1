/*
 * Declares callbacks whose only data are an Ayah with its Rect and View, an index, and the
 * PageFragment involved.
 */
package app.ui

import android.graphics.Rect
import android.view.View
import app.quran.Ayah

interface ReaderCallbacks {
    fun onStart2()
    fun onBindItem(ayah: Ayah?, rect: Rect?, page: PageFragment?, view: View?)
    fun onStop3()
    fun onResume3()
    fun onRefresh()
    fun onSelect()
    fun onDismiss()
    fun onClose()
    fun onItemChanged(index: Int, page: PageFragment?)
    fun onZoomChanged()
}
