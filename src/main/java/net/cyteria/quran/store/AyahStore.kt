/*
 * Reads every ayah row from the Quran database in id order and publishes the rows as a list in
 * which ayah id n sits at index n - 1. The same pass splits the ayahs into AyahRange runs for each
 * of four tafsir id columns. loadAyahs must run before ayahs, getAyah or getTafsirRange are used,
 * and isLoaded reports whether it has. The object's init registers a local broadcast receiver that
 * drops every ayah's glyphs when the mushaf changes.
 */
package net.cyteria.quran.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.SettingsNotifications
import net.cyteria.quran.App
import app.quran.Ayah

object AyahStore {
    /** The store itself, for callers that reach it as AyahStore.instance. */
    val instance get() = this

    /**
     * Reads come from SettingsManager.Quran.currentAyah, not from this property's own field.
     */
    var currentAyah: Ayah? = null
        get() {
            return SettingsManager.Quran.currentAyah
        }

    /**
     * Ids are 1-based. For example, id 1 returns ayahs[0], while 0 or any id above the count
     * returns null.
     */
    fun getAyah(id: Int): Ayah? {
        if (id in 1..ayahs.size) {
            return ayahs[id - 1]
        }
        return null
    }

    /**
     * Any tafsirId outside 1..4 falls back to the first list. Here id is the 1-based position of a
     * run in that list, not an ayah id.
     */
    fun getTafsirRange(id: Int, tafsirId: Int): AyahRange? {
        val rs = when (tafsirId) {
            1 -> AyahStore.tafsirRanges_001
            2 -> AyahStore.tafsirRanges_002
            3 -> AyahStore.tafsirRanges_003
            4 -> AyahStore.tafsirRanges_004
            else -> AyahStore.tafsirRanges_001
        }
        if (id < rs.size + 1 && id > 0) return rs[id - 1]
        return null
    }

    fun loadAyahs() {
        val query = "SELECT id, originalText, simpleMinimal, searchText1, searchText2, searchText3, translationText1, translationText2, translationText3, idSurah, idPage, idHizb, idJuz, idTafsir_001, idTafsir_002, idTafsir_003, idTafsir_004, indexSurah, indexPage, indexHizb, indexJuz, idTafsirFile, translationText4 FROM Ayah ORDER BY id ASC"
        val cursor: Cursor =
            QuranDatabaseHolder.QuranDbHelper.readableDatabase.rawQuery(query, null)
        val ayahsList = ArrayList<Ayah>()
        // ranges collects the finished runs for each tafsir column, while rs holds the run still
        // being extended. Each run in rs starts with groupId 1 and no ayahs.
        val ranges = Array<ArrayList<AyahRange>>(4) { ArrayList() }
        var rs = Array(4) { AyahRange() }
        cursor.use {
            while (cursor.moveToNext()) {
                // idTafsir_001 .. idTafsir_004
                val tafsirIds = IntArray(4) { cursor.getLong(13 + it).toInt() }
                val ayah = Ayah(
                    cursor.getLong(0).toInt(), //id
                    cursor.getString(1), //originalText
                    cursor.getString(2), //simpleMinimal
                    cursor.getString(3), //searchText1
                    cursor.getString(4), //searchText2
                    cursor.getString(5), //searchText3
                    cursor.getLong(9).toInt(), //idSurah
                    cursor.getLong(10).toInt(), //idPage
                    cursor.getLong(11).toInt(), //idHizb
                    cursor.getLong(12).toInt(), //idJuz
                    cursor.getLong(17).toInt(), //indexSurah
                    cursor.getLong(18).toInt(), //indexPage
                    cursor.getLong(19).toInt(), //indexHizb
                    cursor.getLong(20).toInt(), //indexJuz
                    tafsirIds[0], //idTafsir_001
                    tafsirIds[1], //idTafsir_002
                    tafsirIds[2], //idTafsir_003
                    tafsirIds[3], //idTafsir_004
                    cursor.getString(6), //translationText1
                    cursor.getString(7), //translationText2
                    cursor.getString(8), //translationText3
                    cursor.getString(22), //translationText4
                    if (cursor.isNull(21)) null else cursor.getInt(21)) //idTafsirFile
                ayahsList.add(ayah)
                for (index in ranges.indices) {
                    val ranges1 = ranges[index]
                    val rs1 = rs[index]
                    // A change of group id closes the current run and starts a new one at this
                    // ayah; otherwise the run grows to this ayah. For example, group ids 1, 1, 2
                    // give a first run covering ayahs 1 and 2, then a new run from ayah 3.
                    if (rs1.groupId != tafsirIds[index]) {
                        ranges1.add(rs1)
                        rs[index] = AyahRange()
                        rs[index].groupId = tafsirIds[index]
                        rs[index].fromAyah = ayah
                        rs[index].toAyah = ayah
                    } else {
                        rs[index].toAyah = ayah
                    }
                }
            }
        }
        for ((index, ranges1) in ranges.withIndex()) {
            val rs1 = rs[index]
            // The first run in each column began as the placeholder from rs, which never had a
            // fromAyah set, so the first loaded ayah is assigned here.
            ranges1[0].fromAyah = ayahsList[0]
            // Inside the loop a run is only stored when a later group starts, so the run still
            // open after the last row is appended here.
            ranges1.add(rs1)
        }
        // The list and the range lists are published only after the whole cursor has been read.
        ayahs = ayahsList
        tafsirRanges_001 = ranges[0]
        tafsirRanges_002 = ranges[1]
        tafsirRanges_003 = ranges[2]
        tafsirRanges_004 = ranges[3]

    }

    // ivars
    lateinit var ayahs: List<Ayah>
        private set

    // Whether loadAyahs() has filled the ayahs yet
    val isLoaded: Boolean
        get() = ::ayahs.isInitialized

    private lateinit var tafsirRanges_001: List<AyahRange>
    private lateinit var tafsirRanges_002: List<AyahRange>
    private lateinit var tafsirRanges_003: List<AyahRange>
    private lateinit var tafsirRanges_004: List<AyahRange>

    init {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    SettingsNotifications.currentMushafChangedNotification -> {
                        // Clears the glyphs on every loaded ayah whenever the current mushaf
                        // changes.
                        ayahs.forEach { it.glyphs = null }
                    }
                }
            }
        }

        LocalBroadcastManager.getInstance(App.instance).registerReceiver(
            receiver,
            IntentFilter(SettingsNotifications.currentMushafChangedNotification)
        )
    }
}
