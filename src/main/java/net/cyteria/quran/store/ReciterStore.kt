/*
 * Loads reciters from the secondary database's Reciter table into _allReciters, which getReciter
 * searches by id. If an SQLException occurs, the rows read before it are still published, then the
 * error is logged and rethrown. Only SQLException is handled this way; any other exception leaves
 * _allReciters unassigned. The init block registers a receiver for language-change broadcasts.
 */
package net.cyteria.quran.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.SQLException
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.LanguageNotifications
import net.cyteria.quran.App
import app.recitation.Reciter
import app.logging.Logger

object ReciterStore {

    /**
     * This is a linear search for the first reciter with a matching id. When no reciter matches,
     * it throws instead of returning null.
     */
    fun getReciter(id: Int): Reciter = _allReciters.firstOrNull { it.id == id }
        ?: throw Exception("Could not find Reciter by id $id")

    fun loadReciters() {
        Logger.log(Log.DEBUG, null, "Loading allReciters...")
        val reciters = ArrayList<Reciter>()
        // The exception is held rather than thrown at once, so that _allReciters is assigned
        // before the error reaches the caller.
        var exception: SQLException? = null
        try {
            val query = "SELECT id, localizationKey, priorityIndex, idRegion FROM Reciter"
            val cursor: Cursor =
                QuranDatabaseHolder.SecondaryDbHelper.openDatabase().rawQuery(query, null)
            cursor.use {
                while (cursor.moveToNext()) {
                    reciters.add(
                        Reciter(
                            cursor.getInt(0), //id
                            cursor.getString(1), //localizationKey,
                            cursor.getInt(2), //priority
                            cursor.getInt(3) //idRegion
                        )
                    )
                }
            }
        } catch (e: SQLException) {
            exception = e
        }
        if (exception != null) {
            Logger.d(exception.localizedMessage)
        }
        // The list is assigned even when reading failed, holding whatever rows were read before
        // the error.
        _allReciters = reciters
        if (exception != null) {
            throw exception
        }
        Logger.log(Log.DEBUG, null, "allReciters did load")
    }

    // ivars
    lateinit var _allReciters: List<Reciter>
        private set

    init {
        val key = "net.cyteria." + ReciterStore::class.java.name
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    LanguageNotifications.languageChangeNotification -> {
                    }
                }
            }
        }

        LocalBroadcastManager.getInstance(App.instance).registerReceiver(
            receiver,
            IntentFilter(LanguageNotifications.languageChangeNotification)
        )
    }
}
