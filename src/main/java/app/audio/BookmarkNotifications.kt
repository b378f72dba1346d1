/*
 * Defines notification names for adding and deleting bookmarks of ayahs, tafsir and surahs, each
 * being the shared prefix plus a DidAdd or DidDelete suffix. NoteNotifications builds its prefix
 * from this object's class name as well.
 */
package app.audio

internal object BookmarkNotifications {
    /**
     * The prefix embeds the qualified class name, e.g.
     * net.cyteria.app.audio.BookmarkNotifications.bookmarkAyahDidAdd.
     */
    private val prefix = "net.cyteria.${BookmarkNotifications::class.java.name}"

    val bookmarkAyahAddNotification = "$prefix.bookmarkAyahDidAdd"
    val bookmarkAyahDeleteNotification = "$prefix.bookmarkAyahDidDelete"

    val bookmarkTafsirAddNotification = "$prefix.bookmarkTafsirDidAdd"
    val bookmarkTafsirDeleteNotification = "$prefix.bookmarkTafsirDidDelete"

    val bookmarkSurahAddNotification = "$prefix.bookmarkSurahDidAdd"
    val bookmarkSurahDeleteNotification = "$prefix.bookmarkSurahDidDelete"
}
