package net.sqlcipher.database

import android.content.Context
import android.database.Cursor

// TEMPORARY stand-in until the stubs branch's SQLCipher stand-in lands: opens plain SQLite files
// through android.database.sqlite; the password is not used. Delete this file then.
class SQLiteDatabase private constructor(private val db: android.database.sqlite.SQLiteDatabase) {
    interface CursorFactory

    val version: Int get() = db.version
    val isOpen: Boolean get() = db.isOpen

    fun rawQuery(sql: String, args: Array<String>?): Cursor = db.rawQuery(sql, args)
    fun close() = db.close()

    companion object {
        const val OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE

        @JvmStatic fun loadLibs(context: Context) {}

        @JvmStatic
        fun openDatabase(path: String, password: String, factory: CursorFactory?, flags: Int) =
            SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags))
    }
}
