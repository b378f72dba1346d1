/*
 * Opens tafsir asset databases on demand and keeps one open handle per tafsir type. It serves
 * single entries keyed by an Ayah field and searches their text. loadSources sets tafsirSources
 * for the current CalendarMode and must run before findSource, which otherwise finds nothing. SQL
 * errors are logged and give null or the rows gathered so far.
 */
package net.cyteria.quran.store

import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import app.audio.LocaleFormatter
import app.audio.CalendarMode
import app.logging.Logger as log
import app.model.SearchItem
import app.model.Tafsir
import app.quran.Ayah
import net.cyteria.quran.App

object TafsirDatabase {
    /**
     * The cache is keyed by the requested tafsirType, not by file, so each unknown type opens and
     * keeps its own handle to the Tafsir_001 asset.
     */
    val databases = HashMap<Int, SQLiteDatabase>()

    fun openDatabase(tafsirType: Int): SQLiteDatabase {
        // The first call for a type opens the helper's readable database and stores it; later
        // calls return the cached handle.
        return databases[tafsirType] ?: run {
            (when (tafsirType) {
                // Type 1 opens the same file at version 6 in all three modes.
                1 -> when (CalendarMode.current) {
                    CalendarMode.English,
                    CalendarMode.Persian,
                    CalendarMode.Arabic -> QuranDatabaseHolder.AssetDbHelper(App.appContext, "Tafsir_001.db", null, 6)
                }
                2 -> QuranDatabaseHolder.AssetDbHelper(App.appContext, "Tafsir_002.db", null, 4)
                3 -> QuranDatabaseHolder.AssetDbHelper(App.appContext, "Tafsir_003.db", null, 4)
                4 -> QuranDatabaseHolder.AssetDbHelper(App.appContext, "Tafsir_004.db", null, 6)
                else -> QuranDatabaseHolder.AssetDbHelper(App.appContext, "Tafsir_001.db", null, 6)
            }.readableDatabase).also { db ->
                databases[tafsirType] = db
            }
        }
    }

    fun loadSources() {
        tafsirSources = when (CalendarMode.current) {
            CalendarMode.Arabic,
            CalendarMode.English ->  listOf(Tafsir(1), Tafsir(2), Tafsir(4))
            CalendarMode.Persian -> listOf(Tafsir(1))
        }
    }
    var tafsirSources : List<Tafsir> = emptyList()

    fun findSource(id: Int): Tafsir? = tafsirSources.firstOrNull { it.id == id }

    fun getTafsir(ayah: Ayah, tafsirType: Int): SearchItem? {
        val position =
        when(tafsirType) {
            // Each type keys its lookup by a different Ayah field; for example, type 2 queries id
            // = ayah.manzilNumber. Unknown types fall back to rukuNumber, as type 1 does.
            1 -> ayah.rukuNumber
            2 -> ayah.manzilNumber
            3 -> ayah.sajdaType
            4 -> ayah.lineNumber
            else -> ayah.rukuNumber
        }
        try {
            openDatabase(tafsirType).rawQuery(
                "SELECT id, text FROM Tafsir WHERE id = ?",
                arrayOf(position.toString())
            ).use {
                // Only the first matching row is used, and no row gives null.
                if (it.moveToFirst()) {
                    val id = it.getInt(0)
                    val text = it.getString(1)

                    return SearchItem(id, text, tafsirType)
                } else {
                    return null
                }
            }
        } catch (ex: SQLException) {
            log.d(ex.localizedMessage)
            return null
        }
    }

    fun searchTafsir(searchText: String, tafsirType: Int): List<SearchItem> {
        val itemList = mutableListOf<SearchItem>()

        // An empty query returns at once; otherwise the pattern would be %%, which matches every
        // row.
        if (searchText.isEmpty()) {
            return itemList
        }

        // The text is bound as %text%, so it matches anywhere in searchText; any % or _ inside the
        // text still acts as a LIKE wildcard.
        val query = "SELECT id FROM Tafsir WHERE searchText like ?"
        try {
            openDatabase(tafsirType).rawQuery(
                query, arrayOf("%${searchText}%")
            ).use {
                while (it.moveToNext()) {
                    val position = it.getInt(0)
                    // A hit carries only its id and an empty text, so getTafsir is needed to load
                    // the body.
                    itemList += SearchItem(position, "", tafsirType)
                }
            }
        } catch (ex: SQLException) {
            // After an SQL error, the hits gathered before it are still returned.
            log.d(ex.localizedMessage)
        }

        return itemList
    }

}
