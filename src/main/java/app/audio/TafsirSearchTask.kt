/*
 * On a background thread, counts case-insensitive matches of the query in one tafsir entry's
 * search text and sets a singular or plural label on the item. The entry is read from the database
 * of the current tafsir setting. It then posts TextUpdateCallback to show the label on the UI
 * thread.
 */
package app.audio

import android.database.SQLException
import app.logging.Logger
import app.model.SearchItem
import net.cyteria.quran.other.SearchResultViewHolder
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.TafsirDatabase
import net.cyteria.quran_persian.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class TafsirSearchTask(
        private val tafsirItem: SearchItem, private val query: String, private val view: SearchResultViewHolder
): Function1<AnkoAsyncContext<SearchResultViewHolder>, Unit> {

    override operator fun invoke(scope: AnkoAsyncContext<SearchResultViewHolder>) {

        val tafsirId = SettingsManager.Tafsir.currentIdTafsirDB
        // Stays empty when no row matches or the query fails, which gives a count of 0.
        var text = ""
        try {
            TafsirDatabase.openDatabase(tafsirId).rawQuery(
                    "SELECT searchText FROM Tafsir WHERE id = ?", arrayOf("${tafsirItem.idTafsir}")
            ).use {
                if (it.moveToFirst()) {
                    text = it.getString(0)
                }
            }
        } catch (e: SQLException) {
            Logger.getInstance().d(e.localizedMessage)
        }

        // The number of pieces minus one is the number of matches: "abAB x" split on "ab" gives
        // three pieces, so the count is 2.
        val count = text.split(query, ignoreCase = true).size - 1
        // With no match the label is left as it was, yet the callback still runs.
        if (count > 0) {
            tafsirItem.resultLabel = when {
                count > 1 -> getStringFormatted(R.string.Search_Tafsir_Results, count)
                else -> getStringFormatted(R.string.Search_Tafsir_Result, count)
            }
        }

        scope.uiThread(TextUpdateCallback(view, tafsirItem))
    }
}
