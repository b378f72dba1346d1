package net.cyteria.quran.store

/**
 * Manages the persistence of the playback adjustments.
 * Uses SettingsManager.Player.audioTafsirHistoryPref to save the history
 */
object PlaybackAdjustmentStore : Object() {
    /**
     * Playback adjustments for the surah
     */
    var adjustments: MutableList<PlaybackAdjustment>

    /**
     * Retrieves and copies the audioTafsirHistoryCache to adjustments
     */
    init {
        adjustments = ArrayList()
        // The pref is read only when the cache is null, and the cache is then filled from it.
        var adjs = SettingsManager.Player.audioTafsirHistoryCache
        if (adjs == null)  {
            SettingsManager.Player.audioTafsirHistoryCache = SettingsManager.Player.audioTafsirHistoryUserData
            adjs = SettingsManager.Player.audioTafsirHistoryUserData
        }
        for (adj in adjs) {
            // each entry maps "ayah:surah" (or just "surah") to the factor
            val factor = (adj.values.firstOrNull() ?: break)
            val keys = adj.keys.firstOrNull()?.split(":")
            val surah = keys?.lastOrNull()?.toIntOrNull() ?: break

            // "5:2" gives surah 2 and ayah 5. "7" gives surah 7 and ayah 3.
            val ayah = if (keys.size == 2 && keys.firstOrNull() != null && keys.first().toIntOrNull() != null) keys.first().toIntOrNull()!! else 3
            adjustments.add(PlaybackAdjustment(surah, ayah, factor))
        }
    }

    /**
     * Writes the adjustments to audioTafsirHistoryPref unless the cache already holds them
     */
    fun saveAdjustments() {
        // convert the playback adjustments to single-entry maps keyed by "ayah:surah"
        val adjustmentsListMap = adjustments.map{ mapOf(Pair("${it.ayah}:${it.surah}", it.factor))}

        val cache = SettingsManager.Player.audioTafsirHistoryCache
        // The write happens only when the list differs from the cache. The cache is updated before
        // the pref.
        if (cache == null || cache != adjustmentsListMap) {
            SettingsManager.Player.audioTafsirHistoryCache = adjustmentsListMap
            SettingsManager.Player.audioTafsirHistoryUserData = adjustmentsListMap
        }
    }
}
