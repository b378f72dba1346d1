/*
 * Restores user data from a backup archive and copies a picked backup into the app's backup
 * directory. copyToCache runs first: it resolves a file name, handles the storage permission for
 * file URIs, and returns the local copy or null. restoreBackup then extracts that archive into a
 * folder and reads UserData.db four times, once each for ayah bookmarks, tafsir bookmarks, ayah
 * notes and surah bookmarks, passing rows to BookmarkStore and NoteStore. Each table pass is
 * skipped when its table is absent, and its SQLException is logged, so a bad table does not stop
 * the later ones. The extracted folder is deleted at the end.
 */
package net.cyteria.quran.store

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.audio.AudioFiles
import app.audio.BackupDirs
import app.model.Bookmark
import app.model.BookmarkTafsir
import app.model.BookmarkType
import app.model.Favourite
import app.model.ParcelableTafsirNote
import net.cyteria.quran.App
import util.Logger
import net.lingala.zip4j.ZipFile
import util.dateFromDbTime
import util.tableExists
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import android.database.SQLException
import java.util.Date

object BackupImporter {

    private val TAG = "net.cyteria." + BackupImporter::class.java.name

    /**
     * Set on the first file-scheme call to copyToCache, and used as the start of its ten-second
     * permission window.
     */
    private var lastRequestTime: Date? = null

    @Throws(Exception::class)
    fun restoreBackup(url: File) {
        val dest = BackupDirs.getBackupDir().apply { mkdirs() }
        // The folder name is the archive name up to its first dot, so an archive named a.b.c is
        // extracted into a folder named a.
        val ref = url.name.substringBefore(".")

        val f = File(dest, ref)

        // The archive's extension must equal AudioFiles.qualityPrefix, or the restore is rejected
        // before anything is extracted.
        if (url.extension != AudioFiles.qualityPrefix) {
            Logger.log(Log.ERROR, null, "Wrong backupFileExtension")
            throw Exception()
        }
        try {
            // A failed extraction removes the partly extracted folder and rethrows, so the caller
            // sees the IOException.
            ZipFile(url).extractAll(f.absolutePath)
        } catch (e: IOException) {
            f.deleteRecursively()
            Logger.logError(e.localizedMessage)
            throw e
        }

        with(File(f, "UserData.db")) {
            if (!exists()) {
                Logger.log(Log.ERROR, null, "File not exist")
                throw Exception()
            }
        }

        // Each table is read through its own connection, closed by use before the next table is
        // opened.
        SQLiteDatabase.openDatabase(File(f, "UserData.db").absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
            .use { database ->
                if (database.tableExists("BookmarkAyah")) {
                    try {
                        database.rawQuery("SELECT type, date, idAyah FROM BookmarkAyah", null).use { cursor ->
                            while (cursor.moveToNext()) {
                                // Rows whose type code fromCode does not recognise are skipped,
                                // and so are rows whose ayah AyahStore cannot find.
                                val type = BookmarkType.fromCode(cursor.getInt(0)) ?: continue
                                val date = dateFromDbTime(cursor.getDouble(1))
                                val ayahId = cursor.getInt(2)

                                AyahStore.getAyah(ayahId) ?: continue

                                val bookmark = Bookmark(null, type, date, ayahId)

                                BookmarkStore.setAyahBookmark(bookmark)
                            }
                        }
                    } catch (e: SQLException) {
                        Logger.logError(e.localizedMessage)
                    }
                }
            }

        SQLiteDatabase.openDatabase(File(f, "UserData.db").absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
            .use { database ->
                if (database.tableExists("BookmarkTafsir")) {
                    try {
                        // SELECT * is used because the columns differ between backups, so every
                        // value here is read by column name rather than by position.
                        database.rawQuery("SELECT * FROM BookmarkTafsir", null).use { cursor ->
                            while (cursor.moveToNext()) {
                                val columns = cursor.columnNames

                                // A row with a null text or tagId is skipped entirely.
                                val text = with(cursor.getColumnIndex("text")) {
                                    if (cursor.isNull(this)) null else cursor.getString(this)
                                } ?: continue

                                val tagId = with(cursor.getColumnIndex("tagId")) {
                                    if (cursor.isNull(this)) null else cursor.getString(this)
                                } ?: continue

                                val date = dateFromDbTime(cursor.getDouble(cursor.getColumnIndex("date")))
                                val key = cursor.getInt(cursor.getColumnIndex("idTafsir"))

                                // Older backups have no idTafsirDB column
                                val tagType = if (columns.contains("idTafsirDB"))
                                    // Without that column, every restored tafsir bookmark gets tag
                                    // type 1.
                                    cursor.getInt(cursor.getColumnIndex("idTafsirDB")) else 1

                                val bookmark = BookmarkTafsir(null, text, tagId, date, key, tagType)

                                BookmarkStore.setTafsirBookmark(bookmark)
                            }
                        }
                    } catch (e: SQLException) {
                        Logger.logError(e.localizedMessage)
                    }
                }
            }

        SQLiteDatabase.openDatabase(File(f, "UserData.db").absolutePath, null, SQLiteDatabase.OPEN_READWRITE).use {
            if (it.tableExists("NoteAyah")) {
                try {
                    it.rawQuery("SELECT date, idAyah, text FROM NoteAyah", null).use { cursor ->
                        while (cursor.moveToNext()) {

                            val date = dateFromDbTime(cursor.getDouble(0))

                            val ayahId = cursor.getInt(1)

                            // A null note text is stored as an empty string rather than skipping
                            // the row.
                            val text = cursor.getString(2) ?: ""

                            AyahStore.getAyah(ayahId) ?: continue

                            val note = ParcelableTafsirNote(null, date, ayahId, text)

                            // When a stored note already has the same ayah id, deleteNote is
                            // called with the imported note before addNote.
                            val noteResult = NoteStore.getNotes().find {
                                it.ayahId == note.ayahId
                            }

                            if (noteResult != null) {
                                NoteStore.deleteNote(note)
                            }

                            NoteStore.addNote(note)
                        }
                    }
                } catch (e: SQLException) {
                    Logger.logError(e.localizedMessage)
                }
            }
        }

        SQLiteDatabase.openDatabase(File(f, "UserData.db").absolutePath, null, SQLiteDatabase.OPEN_READWRITE).use {
            if (it.tableExists("BookmarkSurah")) {
                try {
                    // Rows come in descending index order, so for a surah with rows at index 9 and
                    // 5, the row at index 9 is offered first.
                    it.rawQuery("SELECT * FROM BookmarkSurah ORDER BY [Index] DESC", null).use { cursor ->
                        while (cursor.moveToNext()) {
                            val date = dateFromDbTime(cursor.getDouble(cursor.getColumnIndex("date")))

                            val surahId = cursor.getInt(cursor.getColumnIndex("idSurah"))
                            val verse = cursor.getInt(cursor.getColumnIndex("index"))
                            val revision = cursor.getInt(cursor.getColumnIndex("bookmarkGroupId"))

                            val fav = Favourite(null, date, surahId, verse, revision)

                            // Only one bookmark per surah is added, so the first row seen for a
                            // surah wins over any later one. A surah that already has a stored
                            // bookmark gets none from the backup.
                            val existing = BookmarkStore.getSurahBookmarks().find { it.sura == fav.sura }

                            if (existing != null) {
                                continue
                            }

                            BookmarkStore.addSurahBookmark(fav)
                        }
                    }
                } catch (e: SQLException) {
                    Logger.logError(e.localizedMessage)
                }
            }
        }

        // Only the extracted folder is removed; the archive passed in as url is left in place.
        f.deleteRecursively()
    }

    fun copyToCache(sourceUri: Uri, activity: Activity): File? {
        var name = ""

        // The display name comes from the content provider; if the column can't be read, the name
        // stays empty.
        App.instance.contentResolver.query(sourceUri, null, null, null, null).use { cursor ->
            if (cursor?.moveToFirst() == true) {
                name = try {
                    cursor.getString(cursor.getColumnIndex("_display_name"))
                } catch (e: Throwable) {
                    ""
                }
            }
        }

        if (sourceUri.scheme == "file") {
            if (lastRequestTime == null) {
                lastRequestTime = Date()
            }

            // For file URIs, the name is the part of the path after its last slash, so a path
            // ending in /x/backup.ext gives backup.ext.
            sourceUri.path.orEmpty().run {
                val i = lastIndexOf('/')
                if (i != -1) name = substring(i + 1)
            }

            // Without the write permission and with no rationale to show, the method goes on and
            // attempts the copy anyway.
            if (ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (activity.shouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    // Keep asking for the permission for at most ten seconds
                    if (Date().time > lastRequestTime!!.time + 10000) {
                        lastRequestTime = null

                        return null
                    }
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0
                    )

                    // Returns without copying; a later call tries again until the permission is
                    // granted or the window expires.
                    return null
                }
            }
        }

        val dest = BackupDirs.getBackupDir().apply { mkdirs() }

        // Taking File(name).name keeps only the last path part, so the copy always lands directly
        // in the backup directory. Any older file with that name is deleted first.
        val destination = File(dest, File(name).name).apply { delete() }

        try {
            if (sourceUri.scheme == "file") {
                // Copies with overwrite on and a 1024-byte buffer. The content-scheme branch below
                // copies nothing when openInputStream returns null.
                File(sourceUri.path!!).copyTo(destination, true, 1024)
            } else {
                App.instance.contentResolver.openInputStream(sourceUri)?.use { input ->
                    FileOutputStream(destination).use { output ->
                        input.copyTo(output, 1024)
                    }
                }
            }
        } catch (e: IOException) {
            // A failed copy removes the partial file, so the method returns null.
            destination.delete()
        }

        // A missing destination means the copy failed or never ran, and the caller gets null.
        return if (destination.exists()) destination else null
    }
}
