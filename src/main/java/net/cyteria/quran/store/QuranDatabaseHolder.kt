/*
 * Opens the app's SQLite databases as singletons copied from bundled assets by SQLiteAssetHelper,
 * with Secondary.sad opened through a cipher helper using a password. The password is the SHA-256
 * hex of a fixed string built when the object loads.
 */
package net.cyteria.quran.store

import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper
import net.cyteria.quran.App
import net.cyteria.quran.thirdparty.sqlite_cipher.SQLiteCipherAssetHelper
import textutil.decodeBase64

object QuranDatabaseHolder {
    @SuppressLint("StaticFieldLeak")
    object QuranDbHelper : SQLiteAssetHelper(App.appContext, "Quran.db", null, 9) {
        /**
         * Forced upgrade makes a version bump replace the local copy with the asset instead of
         * running an upgrade.
         */
        init {
            setForcedUpgrade()
        }
    }

    // Whitespace is replaced by "-" before the value is salted
    val password: String = HashSalts.salted(
        (decodeBase64("PDEwMD46RmlsZSAo") + "Secondary.sad" + decodeBase64("KSBpcyBiZWluZyB1c2VkIGJ5IGFub3RoZXIgcHJvY2Vzcy4="))
            .split(Regex("\\s"))
            .joinToString("-")
    )

    @SuppressLint("StaticFieldLeak")
    object SecondaryDbHelper : SQLiteCipherAssetHelper(App.appContext, "Secondary.sad", password, null, 9) {
        init {
            setForcedUpgrade()
        }
    }

    @SuppressLint("StaticFieldLeak")
    class AssetDbHelper(context: Context?, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int)
        : SQLiteAssetHelper(context, name, null, version) {
        init {
            setForcedUpgrade()
        }
    }

    @SuppressLint("StaticFieldLeak")
    object TodayAyahDbHelper : SQLiteAssetHelper(App.appContext, "TodayAyah.db", null, 4) {
        init {
            setForcedUpgrade()
        }
    }

    /**
     * No forced upgrade here, so a version bump does not replace stored user data with the asset
     * copy.
     */
    @SuppressLint("StaticFieldLeak")
    object UserDataDbHelper : SQLiteAssetHelper(App.appContext, "UserData.db", null, 1)

}
