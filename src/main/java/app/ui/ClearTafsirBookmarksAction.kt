/*
 * Deletes every row of the tafsir bookmark table with no type filter, compacts the database, marks
 * the tafsir bookmark cache dirty and broadcasts a delete notification without extras. Failures
 * are only logged, and the fragment is reloaded and taken out of edit mode either way.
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

class ClearTafsirBookmarksAction(private val fragment: BookmarkFragment) : () -> Unit {

    override fun invoke() {
        try {
            val db = UserDataDbHelper
            db.writableDatabase.execSQL("DELETE FROM BookmarkTafsir")
            db.writableDatabase.execSQL("VACUUM;")
            BookmarkStore.tafsirCacheDirty = true

            LocalBroadcastManager.getInstance(App.getAppContext())
                .sendBroadcast(
                    Intent(BookmarkNotifications.bookmarkTafsirDeleteNotification)
                )
        } catch (ex: Exception) {
            Logger.getInstance().debug(ex.localizedMessage)
        }

        fragment.loadItems()
        fragment.stopEditMode()
    }
}
