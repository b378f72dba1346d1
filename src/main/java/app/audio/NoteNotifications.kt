/*
 * Defines note add, delete and update notification names; the prefix uses BookmarkNotifications'
 * class name, so these names share the bookmark namespace.
 */
package app.audio

object NoteNotifications {
    private val bookmarkNotifications = BookmarkNotifications

    private val prefix = "net.cyteria.${BookmarkNotifications::class.java.name}"

    val noteAyahAddNotification = "$prefix.noteAyahDidAdd"
    val noteAyahDeleteNotification = "$prefix.noteAyahDidDelete"
    val noteUpdateNotification = "$prefix.noteAyahDidUpdate"
}
