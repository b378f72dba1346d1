package util

import android.database.sqlite.SQLiteDatabase

/**
 * Whether the database holds a table of this name.
 */
fun SQLiteDatabase.tableExists(name: String): Boolean =
    rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(name)).use { it.moveToFirst() }
