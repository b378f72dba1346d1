/*
 * Clears all surah bookmarks from the user-data database and compacts the file. It marks the
 * bookmark cache dirty and broadcasts a delete notice locally. Whatever happened, it then reloads
 * the fragment and leaves edit mode.
 */
package app.ui

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import net.cyteria.quran.App
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran.store.QuranDatabaseHolder.UserDataDbHelper
import net.cyteria.quran.view.fragment.BookmarkFragment
import app.audio.BookmarkNotifications

class ClearBookmarksTask(val fragment: BookmarkFragment) : () -> Unit {
  override fun invoke() {
    try {
      val dbHelper = UserDataDbHelper
      dbHelper.writableDatabase.execSQL("DELETE FROM BookmarkSurah", arrayOf<Any>())
      dbHelper.writableDatabase.execSQL("VACUUM;")
      // This is set before the broadcast, so the cache is already stale when any receiver runs.
      BookmarkStore.surahCacheDirty = true
      val intent = Intent(BookmarkNotifications.bookmarkSurahDeleteNotification)
      LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent)
    } catch (e: Exception) {
      app.logging.Logger.d(e.localizedMessage)
    }

    // This runs outside the try, so the list reloads even when the delete threw and was only
    // logged.
    fragment.loadItems()
    fragment.stopEditMode()
  }
}
