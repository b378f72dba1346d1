package net.cyteria.quran.view.activity

import net.cyteria.quran.other.ResourceType
import net.cyteria.quran.store.AyahRange

/**
 * Deferred call that, when invoked, starts audio extraction for the captured ayah range and
 * resource types.
 */
class RestoreStateAction(private val activity: MainActivity, private val store: AyahRange, private val items: Set<ResourceType>) : Function0<Unit> {

    override fun invoke() {
        activity.prepareAudioExtraction(store, items)
    }
}
