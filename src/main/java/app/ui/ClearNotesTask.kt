/*
 * Clears all ayah notes from the user-data database and compacts the file. It marks the note cache
 * dirty and broadcasts a delete notice locally. Whatever happened, it then reloads the fragment
 * and leaves edit mode.
 */
package app.ui

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import net.cyteria.quran.App
import net.cyteria.quran.store.QuranDatabaseHolder.UserDataDbHelper
import net.cyteria.quran.store.NoteStore
import net.cyteria.quran.view.fragment.BookmarkFragment
import app.audio.NoteNotifications

class ClearNotesTask(val fragment: BookmarkFragment) : () -> Unit {
  override fun invoke() {
    try {
      val dbHelper = UserDataDbHelper
      dbHelper.writableDatabase.execSQL("DELETE FROM NoteAyah", arrayOf<Any>())
      dbHelper.writableDatabase.execSQL("VACUUM;")
      // This is set before the broadcast, so the cache is already stale when any receiver runs.
      NoteStore.cacheDirty = true
      val intent = Intent(NoteNotifications.noteAyahDeleteNotification)
      LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent)
    } catch (e: Exception) {
      app.logging.Logger.d(e.localizedMessage)
    }

    // A failed delete is only logged, so this refresh still happens.
    fragment.loadItems()
    fragment.stopEditMode()
  }
}
