package net.cyteria.quran.store

import app.quran.Ayah

// TEMPORARY stand-ins (reader branch) for store/BookmarkStore.kt and store/NoteStore.kt
// (wait-listed): the lookups PageFragment makes, answering as an empty user-data store does.
// Delete each when the real one is brought in.
object BookmarkStore {
    fun isAyahBookmarked(ayah: Ayah): Boolean = false
    fun isAyahFavourite(ayah: Ayah): Boolean = false
}

object NoteStore {
    fun hasNoteFor(ayah: Ayah): Boolean = false
}
