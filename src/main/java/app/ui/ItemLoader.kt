/*
 * Contract for loading items for an ayah range, a text or audio mode, and a set of page resource
 * types.
 */
package app.ui

import net.cyteria.quran.other.ResourceType
import net.cyteria.quran.store.AyahRange
import net.cyteria.quran.view.fragment.TextAudioMode

interface ItemLoader {
    fun loadItems(ranges: AyahRange, mode: TextAudioMode, pageFlags: Set<ResourceType>)
}
