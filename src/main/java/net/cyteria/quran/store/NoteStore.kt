/*
 * Keeps notes per ayah in the NoteAyah table of UserDataDbHelper's database and serves them from
 * an in-memory list. addNote and deleteNote write to the table, set cacheDirty and broadcast a
 * local notification with the ayah id; the next getNotes then reloads the whole table, newest date
 * first. hasNoteFor scans that cached list.
 */
package net.cyteria.quran.store

import android.content.Intent
import android.database.SQLException
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.NoteNotifications
import app.logging.Logger
import app.model.ParcelableTafsirNote
import app.quran.Ayah
import util.dateFromDbTime
import util.toDbTime
import net.cyteria.quran.App
import net.cyteria.quran.store.QuranDatabaseHolder.UserDataDbHelper

object NoteStore {
    /**
     * Null until the first successful load.
     */
    private var cachedNotes: List<ParcelableTafsirNote>? = null
    /**
     * Starts true so the first getNotes queries; Java callers set it through updateCacheDirty.
     */
    @set:JvmName("updateCacheDirty")
    var cacheDirty = true

    fun addNote(note: ParcelableTafsirNote): Boolean {
        val helper = UserDataDbHelper

        try {
            val existingCursor = helper.readableDatabase.rawQuery(
                "SELECT id FROM NoteAyah WHERE idAyah = ?",
                arrayOf(note.tafsirId.toString())
            )

            // A matching row means the ayah already has a note, so the call returns false and
            // inserts nothing: at most one note per ayah.
            existingCursor.use { cursor ->
                if (cursor.moveToFirst()) {
                    return false
                }

                helper.writableDatabase.execSQL(
                    "INSERT INTO NoteAyah (date, idAyah, text) VALUES (?, ?, ?)",
                    arrayOf(note.date.toDbTime(), note.tafsirId.toString(), note.text)
                )

                cacheDirty = true

                val intent = Intent(NoteNotifications.noteAyahAddNotification)
                intent.putExtra("idAyah", note.tafsirId)
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent)
            }

            return true

        } catch (e: SQLException) {
            // Only SQLException is caught; any other exception propagates to the caller.
            Logger.logger().log(e.localizedMessage)
            return false
        }
    }

    fun deleteNote(note: ParcelableTafsirNote): Boolean  {
        // ayahId is the row key matched against id below; without it nothing is deleted. A
        // statement that matches no row still returns true.
        note.ayahId ?: return false
        return try {
            val helper = UserDataDbHelper
            helper.writableDatabase.execSQL(
                "DELETE FROM NoteAyah WHERE id = ?",
                arrayOf(note.ayahId)
            )

            cacheDirty = true

            val intent = Intent(NoteNotifications.noteAyahDeleteNotification)
            intent.putExtra("idAyah", note.tafsirId)
            LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent)

            true
        } catch (e: Exception) {
            Logger.logger().log(e.localizedMessage)
            false
        }
    }


    /// Returns all notes sorted by date (newest first).
    fun getNotes(): List<ParcelableTafsirNote> {
        // Reloads when never loaded or after a write. On SQLException, cachedNotes keeps its old
        // value and cacheDirty stays true, so the previous list or an empty one is returned and
        // the next call retries.
        if (cachedNotes == null || cacheDirty) {
            val result = mutableListOf<ParcelableTafsirNote>()
            try {
                val helper = UserDataDbHelper

                val query = "SELECT id, date, idAyah, text FROM NoteAyah ORDER BY date DESC"
                helper.readableDatabase.rawQuery(query, null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val id = cursor.getInt(0)
                        // Dates are stored as a double and converted back with dateFromDbTime.
                        val date = dateFromDbTime(cursor.getDouble(1))
                        val idAyah = cursor.getInt(2)
                        val text = cursor.getString(3) ?: ""

                        result.add(ParcelableTafsirNote(id, date, idAyah, text))
                    }
                }
                cachedNotes = result
                cacheDirty = false
            } catch (e: SQLException) {
                Logger.logger().log(e.localizedMessage)
            }
        }
        return cachedNotes ?: emptyList()
    }

    fun hasNoteFor(ayah: Ayah): Boolean {
        // Goes through getNotes, so a dirty cache is reloaded first; matches tafsirId against
        // ayah.id.
        for (note in getNotes()) {
            if (note.tafsirId == ayah.id)
                return true
        }
        return false
    }
}
