package net.cyteria.quran.thirdparty.sqlite_cipher

import android.content.Context
import net.sqlcipher.database.SQLiteDatabase
import java.io.File

/**
 * Opens an encrypted database shipped under assets/databases/NAME: the asset is copied to the
 * app's database directory on first use (and again on a version bump when forced upgrade is set),
 * then opened with the password.
 */
open class SQLiteCipherAssetHelper(
    val context: Context,
    val name: String,
    private val password: String,
    private val factory: SQLiteDatabase.CursorFactory?,
    val version: Int
) {
    private var forcedUpgrade = false
    private var database: SQLiteDatabase? = null

    val instance: SQLiteCipherAssetHelper
        get() = this

    val readableDatabase: SQLiteDatabase
        get() = openDatabase()

    fun setForcedUpgrade() {
        forcedUpgrade = true
    }

    @Synchronized
    fun openDatabase(): SQLiteDatabase {
        database?.let { if (it.isOpen) return it }
        val file = context.getDatabasePath(name)
        if (!file.exists()) copyFromAssets(file)
        var db = SQLiteDatabase.openDatabase(file.absolutePath, password, factory, SQLiteDatabase.OPEN_READWRITE)
        if (forcedUpgrade && db.version < version) {
            db.close()
            copyFromAssets(file)
            db = SQLiteDatabase.openDatabase(file.absolutePath, password, factory, SQLiteDatabase.OPEN_READWRITE)
        }
        database = db
        return db
    }

    private fun copyFromAssets(file: File) {
        file.parentFile?.mkdirs()
        context.assets.open("databases/$name").use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
    }
}
