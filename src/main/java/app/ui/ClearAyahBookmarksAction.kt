/*
 * Deletes every ayah bookmark of type 1, compacts the user database with VACUUM, marks the ayah
 * bookmark cache dirty and broadcasts a delete notification carrying the same type. It then
 * reloads the fragment's list and leaves edit mode. Any exception from the database or broadcast
 * steps is only logged, and the fragment refresh runs whether or not those steps succeeded.
 */
package app.ui

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.BookmarkNotifications
import app.log.Logger
import net.cyteria.quran.App
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran.store.QuranDatabaseHolder.UserDataDbHelper
import net.cyteria.quran.view.fragment.BookmarkFragment

class ClearAyahBookmarksAction(private val fragment: BookmarkFragment) : () -> Unit {

    override fun invoke() {
        try {
            val db = UserDataDbHelper
            db.writableDatabase.execSQL(
                "DELETE FROM BookmarkAyah WHERE type = ?",
                arrayOf<Any>(1)
            )
            db.writableDatabase.execSQL("VACUUM;")
            BookmarkStore.ayahCacheDirty = true

            LocalBroadcastManager.getInstance(App.getAppContext())
                .sendBroadcast(
                    Intent(BookmarkNotifications.bookmarkAyahDeleteNotification)
                        .putExtra("type", 1)
                )
        } catch (ex: Exception) {
            Logger.getInstance().debug(ex.localizedMessage)
        }

        fragment.loadItems()
        fragment.stopEditMode()
    }
}
