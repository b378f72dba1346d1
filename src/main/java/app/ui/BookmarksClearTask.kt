/*
 * Deletes every BookmarkAyah row whose type is 2, compacts the user database with VACUUM, marks
 * the ayah bookmark cache dirty and sends a local broadcast carrying type 2, then reloads the
 * fragment's list and leaves edit mode.
 */
package app.ui

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.BookmarkNotifications
import app.logging.Logger
import net.cyteria.quran.App
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran.store.QuranDatabaseHolder.UserDataDbHelper
import net.cyteria.quran.view.fragment.BookmarkFragment

class BookmarksClearTask(private val fragment: BookmarkFragment) : () -> Unit {
    override fun invoke() {
        try {
            val db = UserDataDbHelper
            db.getWritableDatabase().execSQL("DELETE FROM BookmarkAyah WHERE type = ?", arrayOf<Any>(2))
            db.getWritableDatabase().execSQL("VACUUM;")
            BookmarkStore.ayahCacheDirty = true
            val intent = Intent(BookmarkNotifications.bookmarkAyahDeleteNotification).apply {
                putExtra("type", 2)
            }
            LocalBroadcastManager.getInstance(App.context()).sendBroadcast(intent)
        } catch (exception: Exception) {
            // Any exception here is only logged, so the reload and the exit from edit mode below
            // still run even when the delete failed.
            Logger.instance().log(exception.localizedMessage)
        }

        fragment.loadItems()
        fragment.stopEditMode()
        return
    }

}
