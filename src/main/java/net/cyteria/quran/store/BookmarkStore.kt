/*
 * Stores ayah, surah and tafsir bookmarks in the BookmarkAyah, BookmarkSurah and BookmarkTafsir
 * tables, and keeps an in-memory list of each kind. The add and remove methods write with execSQL,
 * mark that kind's list dirty, and send a local broadcast describing the change. The getters
 * reload a list only when it is unset or dirty; otherwise they hand back the same cached list
 * object. The lookup and set methods read through those getters. Surah bookmarks also carry an
 * [index] column that add and remove shift, after which reindexSurahBookmarks renumbers the rows
 * to run from 1.
 */
package net.cyteria.quran.store

import android.content.Intent
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import app.audio.BookmarkNotifications
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import net.cyteria.quran.store.QuranDatabaseHolder.UserDataDbHelper
import app.model.Bookmark
import app.model.BookmarkTafsir
import app.model.BookmarkType
import app.model.Favourite
import app.model.SearchItem
import net.cyteria.quran.App
import app.quran.Ayah
import app.quran.Surah
import util.Logger
import util.dateFromDbTime
import util.tableExists
import util.toDbTime

/** The user-data database under the name this file reads it by. */
private object QuranDatabase { val helper get() = UserDataDbHelper }

/**
 * The Logger receiver is unused, so callers can write Logger.tableExists(db, name) while the
 * answer comes entirely from db.tableExists.
 */
private fun Logger.tableExists(db: SQLiteDatabase, name: String) = db.tableExists(name)

/**
 * Holds process-wide state with no locking, so callers on different threads share the caches and
 * dirty flags.
 */
object BookmarkStore {

    // Each cache stays null until its getter first loads it. The getters return these very lists,
    // so any change a caller makes to one is seen by every later reader until the next reload.
    var cachedAyahBookmarks: MutableList<Bookmark>? = null
    var cachedSurahBookmarks: MutableList<Favourite>? = null
    var cachedTafsirBookmarks: MutableList<BookmarkTafsir>? = null

    // These flags start true so that the first getter call queries the database. Each mutator sets
    // its flag back to true after writing, which forces the next get to rebuild that list.
    var ayahCacheDirty = true
    var surahCacheDirty = true
    var tafsirCacheDirty = true

    // Returns false, without writing, when a row with the same idAyah and type already exists. It
    // also returns false on an SQLException, which is logged.
    fun addAyahBookmark(bookmark: Bookmark): Boolean {
        val helper = QuranDatabase.helper
        try {
            helper.readableDatabase.rawQuery(
                "SELECT id FROM BookmarkAyah WHERE idAyah = ? AND type = ?",
                arrayOf(bookmark.idAyah.toString(), bookmark.type.code.toString()
            )).use { cur ->
                if (cur.moveToFirst()) return false

                // This runs inside the open cursor from the readable handle. The insert goes
                // through the writable handle.
                helper.writableDatabase.execSQL(
                    "INSERT INTO BookmarkAyah (type, date, idAyah) VALUES (?, ?, ?)",
                    arrayOf(bookmark.type.code, bookmark.date.toDbTime(), bookmark.idAyah)
                )
                ayahCacheDirty = true
                val intent = Intent(BookmarkNotifications.bookmarkAyahAddNotification)
                intent.putExtra("idAyah", bookmark.idAyah)
                // The type extra is always 1, whatever bookmark.type holds.
                intent.putExtra("type", 1)
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent)
                return true
            }
        } catch (e: SQLException) {
            Logger.get().d(e.localizedMessage)
            return false
        }
    }

    // The fields map to columns as follows: revision is stored as type, page as bookmarkGroupId,
    // and verse as the [index] position. A duplicate means the same surah, type and group.
    fun addSurahBookmark(bookmark: Favourite): Boolean {
        val db = QuranDatabase.helper.writableDatabase
        // This is read before the insert, so it lists only the rows that already existed.
        val cachedItems = getSurahBookmarks()
        try {
            db.rawQuery(
                "SELECT id FROM BookmarkSurah WHERE idSurah = ? AND type = ? AND bookmarkGroupId = ?",
                arrayOf(bookmark.sura.toString(), bookmark.revision.toString(), bookmark.page.toString())
            ).use { cur ->
                if (cur.moveToFirst()) return false

                // This insert runs before beginTransaction, so only the shifting and renumbering
                // below fall inside the transaction.
                db.execSQL(
                    "INSERT INTO BookmarkSurah (type, date, idSurah, [index], bookmarkGroupId) VALUES (?, ?, ?, ?, ?)",
                    arrayOf(bookmark.revision, bookmark.date.toDbTime(), bookmark.sura, bookmark.verse, bookmark.page)
                )
                surahCacheDirty = true
                db.beginTransaction()
                // Every existing row at or after the new position moves down one place. For
                // example, with indexes 1,2,3 and a new verse of 2, the old rows at 2 and 3 become
                // 3 and 4, and the new row takes 2.
                for (item in cachedItems) {
                    val key = item.key
                    var index = item.verse
                    if (index >= bookmark.verse && key != null) {
                        index++
                        db.execSQL("UPDATE BookmarkSurah SET [index] = ? WHERE id = ?", arrayOf(index, key))
                    }
                }
                // This closes gaps or duplicates left by the shift, so the indexes run 1..n before
                // the commit.
                reindexSurahBookmarks(db)
                db.setTransactionSuccessful()
                val intent = Intent(BookmarkNotifications.bookmarkSurahAddNotification)
                intent.putExtra("idSurah", bookmark.sura)
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent)

                return true
            }
        } catch (e: SQLException) {
            Logger.get().d(e.localizedMessage)
            return false
        } finally {
            // If setTransactionSuccessful was not reached, for example because an update threw,
            // endTransaction rolls back the shifting. It runs for any exception, not only the
            // SQLException that is caught.
            if (db.inTransaction()) {
                db.endTransaction()
            }
        }
    }

    // A duplicate here means the same tagType (stored as idTafsirDB), the same idTafsir and the
    // same text. On an SQLException it logs and returns false.
    fun addTafsirBookmark(bookmark: BookmarkTafsir): Boolean {
        val helper = QuranDatabase.helper
        try {
            helper.readableDatabase.rawQuery(
                "SELECT id FROM BookmarkTafsir WHERE idTafsirDB = ? AND idTafsir = ? AND text = ?",
                arrayOf(bookmark.tagType.toString(), bookmark.idTafsir.toString(), bookmark.text)
            ).use { cur ->
                if (cur.moveToFirst()) return false

                // limit the number of tafsir bookmarks to 1500
                helper.readableDatabase.rawQuery("SELECT COUNT(id) FROM BookmarkTafsir", null).use { cur ->
                    if (cur.moveToFirst()) {
                        // A NULL count is treated like a full table. Either case throws rather
                        // than inserting, and that exception is not the SQLException handled below
                        // unless its type makes it one.
                        val bookmarkCount = if (cur.isNull(0)) null else cur.getInt(0)
                        if (bookmarkCount == null || bookmarkCount >= 1500) {
                            throw BookmarksTafsirLimitReachedException()
                        }
                    }
                }

                // idTafsir and tagType are bound as strings into their columns.
                helper.writableDatabase.execSQL(
                    "INSERT INTO BookmarkTafsir (text, tagId, date, idTafsir, idTafsirDB) VALUES (?, ?, ?, ?, ?)",
                    arrayOf(bookmark.text, bookmark.tagId, bookmark.date.toDbTime(), bookmark.idTafsir.toString(), bookmark.tagType.toString())
                )
                tafsirCacheDirty = true
                val intent = Intent(BookmarkNotifications.bookmarkTafsirAddNotification)
                intent.putExtra("idTafsir", bookmark.idTafsir)
                intent.putExtra("tagId", bookmark.tagId)
                intent.putExtra("text", bookmark.text)
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent)
                return true
            }
        } catch (e: SQLException) {
            Logger.get().d(e.localizedMessage)
            return false
        }
    }

    // Builds a new list, possibly empty, of the cached tafsir bookmarks whose idTafsir and tagType
    // match the search item, in the cache's newest-first order.
    fun getTafsirBookmarksFor(item: SearchItem): List<BookmarkTafsir> {
        val bookmarks = mutableListOf<BookmarkTafsir>()
        for (bookmark in getTafsirBookmarks()) {
            if (bookmark.idTafsir == item.idTafsir && bookmark.tagType == item.tagType) {
                bookmarks.add(bookmark)
            }
        }
        return bookmarks
    }

    // Renumbers BookmarkSurah.[index] to 1..n, keeping the current order, whenever the stored
    // values are not already a clean run. It uses the connection it is given, so it joins the
    // caller's transaction.
    fun reindexSurahBookmarks(db: SQLiteDatabase) {
        val uniqueIndexes = mutableSetOf<Int>()
        val allIndexes = mutableListOf<Int>()
        // This query has no ORDER BY, so allIndexes holds values in whatever order SQLite returns
        // the rows.
        db.rawQuery("SELECT [index] FROM BookmarkSurah", null).use { cur ->
            while (cur.moveToNext()) {
                val index = cur.getInt(0)
                uniqueIndexes.add(index)
                allIndexes.add(index)
            }
        }
        // The rewrite is skipped when there are no duplicates and the last value read equals the
        // row count. For example, 1,2,3 is kept as it is; 1,3 has last 3 against a count of 2 and
        // is renumbered to 1,2; 1,2,2 has duplicates and is renumbered. An empty table falls
        // through, but then updates nothing.
        if (uniqueIndexes.size == allIndexes.size && allIndexes.lastOrNull() == allIndexes.size) {
            return
        }

        // Rows that share an index come back in no guaranteed order, so their relative order after
        // renumbering is whatever SQLite returns.
        db.rawQuery("SELECT id FROM BookmarkSurah ORDER BY [index]", null).use { cur ->
            var i = 1
            while (cur.moveToNext()) {
                val id = cur.getInt(0)
                db.execSQL("UPDATE BookmarkSurah SET [index] = ? WHERE id = ?", arrayOf(i, id))
                i++
            }
        }
    }

    // ayahId is the value matched against the row id column. Without it there is nothing to
    // delete, so the method returns false. Any exception is logged and also gives false.
    fun removeAyahBookmark(bookmark: Bookmark): Boolean {
        if (bookmark.ayahId == null)
            return false

        try {
            QuranDatabase.helper.writableDatabase.execSQL(
                "DELETE FROM BookmarkAyah WHERE id = ?",
                arrayOf(bookmark.ayahId)
            )
            ayahCacheDirty = true
            val intent = Intent(BookmarkNotifications.bookmarkAyahDeleteNotification)
            intent.putExtra("idAyah", bookmark.idAyah)
            intent.putExtra("type", 1)
            LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent)
            return true
        } catch (e: Exception) {
            Logger.get().d(e.localizedMessage)
            return false
        }
    }

    // key is the BookmarkSurah row id. A null key returns false before anything touches the
    // database.
    fun removeSurahBookmark(bookmark: Favourite): Boolean {
        if (bookmark.key == null)
            return false

        // This is read before the delete, so it still includes the removed row.
        val cachedItems = getSurahBookmarks()
        val db = QuranDatabase.helper.writableDatabase
        try {
            // Renumbers first so the indexes compared below form a run starting at 1.
            reindexSurahBookmarks(db)
            db.execSQL("DELETE FROM BookmarkSurah WHERE id = ?", arrayOf(bookmark.key))
            surahCacheDirty = true

            db.beginTransaction()
            // Every row after the removed position moves up one place. For example, with indexes
            // 1,2,3,4 and verse 2 removed, 3 and 4 become 2 and 3. An update aimed at the deleted
            // id matches no row.
            for (item in cachedItems) {
                val key = item.key
                var index = item.verse
                if (index > bookmark.verse && key != null) {
                    index--
                    db.execSQL("UPDATE BookmarkSurah SET [index] = ? WHERE id = ?", arrayOf(index, key))
                }
            }
            // This renumbers once more inside the transaction, so the result is 1..n even if the
            // shift left gaps.
            reindexSurahBookmarks(db)
            db.setTransactionSuccessful()
            val intent = Intent(BookmarkNotifications.bookmarkSurahDeleteNotification)
            intent.putExtra("idSurah", bookmark.sura)
            LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent)
            return true
        } catch (e: Exception) {
            Logger.get().d(e.localizedMessage)
        } finally {
            if (db.inTransaction()) {
                db.endTransaction()
            }
        }
        // Reached only after an exception has been logged. The finally block has already rolled
        // back any open transaction.
        return false
    }

    // Deletes by row id (key) and broadcasts the idTafsir, tagId and text of the removed bookmark.
    // Any exception is logged and gives false.
    fun removeTafsirBookmark(bookmark: BookmarkTafsir): Boolean {
        if (bookmark.key == null)
            return false

        try {
            QuranDatabase.helper.writableDatabase.execSQL(
                "DELETE FROM BookmarkTafsir WHERE id = ?",
                arrayOf(bookmark.key)
            )
            tafsirCacheDirty = true
            val intent = Intent(BookmarkNotifications.bookmarkTafsirDeleteNotification)
            intent.putExtra("idTafsir", bookmark.idTafsir)
            intent.putExtra("tagId", bookmark.tagId)
            intent.putExtra("text", bookmark.text)
            LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent)
            return true
        } catch (e: Exception) {
            Logger.get().d(e.localizedMessage)
            return false
        }
    }

    // Returns the ayah bookmarks newest first. If the very first load fails, the cache stays null
    // and the !! at the end throws.
    fun getAyahBookmarks(): MutableList<Bookmark> {
        if (cachedAyahBookmarks == null || ayahCacheDirty) {
            val result = mutableListOf<Bookmark>()
            try {
                QuranDatabase.helper.readableDatabase.rawQuery(
                    "SELECT id, type, date, idAyah FROM BookmarkAyah ORDER BY date DESC",
                    null
                ).use { cur ->
                    while (cur.moveToNext()) {
                        val id = cur.getInt(0)
                        val type = cur.getInt(1)
                        val date = dateFromDbTime(cur.getDouble(2))
                        val idAyah = cur.getInt(3)
                        // fromCode has to recognise every stored type code, because a null result
                        // throws at !! and that error is not an SQLException.
                        result.add(
                            Bookmark(id, BookmarkType.fromCode(type)!!, date, idAyah)
                        )
                    }
                }
                cachedAyahBookmarks = result
                ayahCacheDirty = false
            } catch (e: SQLException) {
                Logger.get().d(e.localizedMessage)
            }
        }
        return cachedAyahBookmarks!!
    }

    // Table creation below runs only while the cache is null, meaning at the first call in the
    // process. Failures there are logged, and the read still goes ahead.
    fun getSurahBookmarks(): MutableList<Favourite> {
        // Ensure necessary tables exist before querying.
        if (cachedSurahBookmarks == null) {
            val db = QuranDatabase.helper.writableDatabase
            try {
                if (!Logger.tableExists(db, "BookmarkGroup")) {
                    db.execSQL("CREATE TABLE BookmarkGroup (id INTEGER NOT NULL, type INTEGER NOT NULL, name TEXT NOT NULL, [index] INTEGER NOT NULL, PRIMARY KEY(id));")
                    // Seeds one default group with id 1 in the freshly created BookmarkGroup
                    // table.
                    db.execSQL("INSERT INTO BookmarkGroup (id, type, name, [index]) VALUES (1, 1, '', 1)")
                }
            } catch (e: Exception) {
                Logger.get().d(e.localizedMessage)
            }

            val db1 = QuranDatabase.helper.writableDatabase
            try {
                if (!Logger.tableExists(db1, "BookmarkSurah")) {
                    db1.execSQL("CREATE TABLE BookmarkSurah (id INTEGER NOT NULL, type INTEGER NOT NULL, date REAL NOT NULL, idSurah INTEGER NOT NULL, [index] INTEGER NOT NULL, bookmarkGroupId INTEGER NOT NULL, PRIMARY KEY(id));")
                }
            } catch (e: Exception) {
                Logger.get().d(e.localizedMessage)
            }
        }

        // Unlike the other getters, this one returns rows in [index] order, ascending. It does not
        // read the type column.
        if (cachedSurahBookmarks == null || surahCacheDirty) {
            val result = mutableListOf<Favourite>()
            try {
                QuranDatabase.helper.readableDatabase.rawQuery(
                    "SELECT id, date, idSurah, [index], bookmarkGroupId FROM BookmarkSurah ORDER BY [index]",
                    null
                ).use { cur ->
                    while (cur.moveToNext()) {
                        val id = cur.getInt(0)
                        val date = dateFromDbTime(cur.getDouble(1))
                        val idSurah = cur.getInt(2)
                        val index = cur.getInt(3)
                        val page = cur.getInt(4)
                        // The field order matches the mapping the add and remove methods rely on:
                        // [index] is placed where they read verse, and bookmarkGroupId where they
                        // read page.
                        result.add(Favourite(id, date, idSurah, index, page))
                    }
                }
                cachedSurahBookmarks = result
                surahCacheDirty = false
            } catch (e: SQLException) {
                Logger.get().d(e.localizedMessage)
            }
        }
        return cachedSurahBookmarks!!
    }

    // Returns tafsir bookmarks newest first. text and tagId must be non-null in the database, or
    // the !! throws while the cursor is being read.
    fun getTafsirBookmarks(): MutableList<BookmarkTafsir> {
        if (cachedTafsirBookmarks == null || tafsirCacheDirty) {
            val result = mutableListOf<BookmarkTafsir>()
            try {
                QuranDatabase.helper.readableDatabase.rawQuery(
                    "SELECT id, text, tagId, date, idTafsir, idTafsirDB FROM BookmarkTafsir ORDER BY date DESC",
                    null
                ).use { cur ->
                    while (cur.moveToNext()) {
                        val id = cur.getInt(0)
                        val text = cur.getString(1)!!
                        val tagId = cur.getString(2)!!
                        val date = dateFromDbTime(cur.getDouble(3))
                        val idTafsir = cur.getInt(4)
                        // idTafsirDB may be null; it then defaults to 1
                        var idTafsirDB = 1
                        if (!cur.isNull(5)) {
                            idTafsirDB = cur.getInt(5)
                        }
                        result.add(BookmarkTafsir(id, text, tagId, date, idTafsir, idTafsirDB))
                    }
                }
                cachedTafsirBookmarks = result
                tafsirCacheDirty = false
            } catch (e: SQLException) {
                Logger.get().d(e.localizedMessage)
            }
        }
        return cachedTafsirBookmarks!!
    }

    // This scan and isAyahFavourite differ only in the BookmarkType they look for, so one ayah can
    // be both bookmarked and a favourite.
    fun isAyahBookmarked(ayah: Ayah): Boolean {
        for (bookmark in getAyahBookmarks()) {
            if (bookmark.idAyah == ayah.id && bookmark.type == BookmarkType.Bookmark) {
                return true
            }
        }
        return false
    }

    fun isAyahFavourite(ayah: Ayah): Boolean {
        for (bookmark in getAyahBookmarks()) {
            if (bookmark.idAyah == ayah.id && bookmark.type == BookmarkType.Favourite) {
                return true
            }
        }
        return false
    }

    // Any surah bookmark row for that surah counts, whatever its group or type.
    fun isSurahBookmarked(surah: Surah): Boolean {
        for (bookmark in getSurahBookmarks()) {
            if (bookmark.sura == surah.number) {
                return true
            }
        }
        return false
    }

    // Replaces the bookmark: a matching entry (same ayah and type) is removed first, so the add's
    // duplicate check passes and the stored date becomes the new one. The Boolean results of both
    // calls are ignored.
    fun setAyahBookmark(bookmark: Bookmark) {
        var existing: Bookmark? = null
        for (bm in getAyahBookmarks()) {
            if (bm.idAyah == bookmark.idAyah && bm.type == bookmark.type) {
                existing = bm
                break
            }
        }
        existing?.also { removeAyahBookmark(it) }
        addAyahBookmark(bookmark)
    }

    // Matches on the same three fields that addTafsirBookmark uses to detect duplicates, so the
    // old entry is removed and a new one written with the new date and tagId.
    fun setTafsirBookmark(bookmark: BookmarkTafsir) {
        var existing: BookmarkTafsir? = null
        for (bm in getTafsirBookmarks()) {
            if (bm.tagType == bookmark.tagType &&
                    bm.idTafsir == bookmark.idTafsir &&
                    bm.text == bookmark.text) {
                existing = bm
                break
            }
        }
        existing?.also { removeTafsirBookmark(it) }
        try {
            addTafsirBookmark(bookmark)
        } catch (e: Throwable) {
            // a failed add, e.g. when the limit is reached, is ignored
        }
    }

}
