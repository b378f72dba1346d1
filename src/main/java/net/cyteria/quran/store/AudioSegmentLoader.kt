/*
 * Loads AudioSegment rows from the secondary database held by QuranDatabaseHolder. The rows come
 * either for one whole recitation, or for a run of ayahs across several recitations.
 * loadSegmentsForRecitation and loadSegments both go through queryAudioSegments, which returns a
 * map from ayah to recitation to segment. loadSegments then flattens that map into a list with no
 * duplicates, sorted by bitrate. Every query logs any SQLException and throws it again, so callers
 * never get a partial result.
 */
package net.cyteria.quran.store

import android.database.SQLException
import logging.logger
import app.quran.Ayah
import app.quran.AyahGroup
import app.recitation.AudioSegment
import app.recitation.Recitation

/**
 * Utilities to load the AudioSegments for a container or a collection of containers. Segments are loaded from DB.
 */
object AudioSegmentLoader : Object() {
    /**
     * Loads the segments of the container for the given recitation.
     */
    fun loadSegmentsForRecitation(ayahContainer: AyahGroup, recitation: Recitation) : List<AudioSegment> {
        // Wraps the single recitation in a list, so the result is deduplicated and sorted by
        // bitrate exactly as loadSegments does it.
        return loadSegments(ayahContainer, listOf(recitation))
    }

    /**
     * Loads segments of this recitations.
     */
    fun loadSegmentsOfRecitation(recitation: Recitation) : List<AudioSegment> {
        logger.debug("Loading AudioSegments for $recitation")

        val segments = ArrayList<AudioSegment>()

        try {
            // The recitation id is bound as a query argument, and ORDER BY indexQuran makes the
            // returned list follow that column's order.
            QuranDatabaseHolder.SecondaryDbHelper.readableDatabase.rawQuery(
                "SELECT id, downloadPath, downloadSize, checksum, duration, indexQuran FROM AudioSegment WHERE idRecitation = ? ORDER BY indexQuran",
                arrayOf(recitation.id.toString())).use { cursor ->
                while (cursor.moveToNext()) {
                    val _id = cursor.getInt(0)
                    // A NULL downloadPath or checksum throws on these !! assertions and stops the
                    // whole load.
                    val downloadPath = cursor.getString(1)!!
                    val size = cursor.getLong(2)
                    val checkSum = cursor.getString(3)!!
                    val duration = cursor.getDouble(4)
                    val bitRate = cursor.getInt(5)

                    val segment = AudioSegment(_id, downloadPath, size, checkSum, duration, bitRate, recitation)
                    segments.add(segment)
                }
            }
        } catch (e: SQLException) {
            // The error is logged and then thrown again, so the list built so far is thrown away.
            logger.error(e.localizedMessage)
            throw e
        }

        return segments
    }

    /**
     * Builds a map from ayah to recitation to segment. The SQL range uses the ayahNumber of the
     * first and last list entries, so the list must run in ascending order.
     */
    fun queryAudioSegments(ayahs: List<Ayah>, recitations: List<Recitation>) : Map<Ayah, MutableMap<Recitation, AudioSegment>> {
        val firstAyah = ayahs.firstOrNull()
        val lastAyah = ayahs.lastOrNull()
        // Used only in the log message; it stays empty when the list is empty.
        val range = if (firstAyah != null && lastAyah != null) "$firstAyah-$lastAyah" else ""
        logger.debug("Loading AudioSegment for $range and ${recitations.map{it.toString()}.reduce{acc, b -> "$acc $b"}}...")

        val info = LinkedHashMap<Ayah, MutableMap<Recitation, AudioSegment>>()
        // An empty ayah list returns an empty map before any database access.
        if (ayahs.isEmpty())
            return info

        // Each segment joins AudioSegmentInfo on its index, restricted to its recitation's segment
        // type, so a segment covering several ayahs gives one row per ayah. For example, ayahs 5
        // to 7 with recitation ids 2 and 4 produce IN (2,4) and ayahIndex from 5 to 7.
        val query =
            "SELECT " +
                "AudioSegment.id, " +
                "AudioSegment.downloadPath, " +
                "AudioSegment.downloadSize, " +
                "AudioSegment.checksum, " +
                "AudioSegment.duration, " +
                "AudioSegment.indexQuran, " +
                "AudioSegment.idRecitation, " +
                "AudioSegmentInfo.ayahIndex " +
                "FROM AudioSegment " +
                "INNER JOIN AudioSegmentInfo " +
                    "ON AudioSegment.indexQuran = AudioSegmentInfo.segmentIndex " +
                "INNER JOIN Recitation " +
                    "ON AudioSegment.idRecitation = Recitation.id " +
                "WHERE " +
                    "Recitation.idAudioSegmentType = AudioSegmentInfo.idAudioSegmentType AND " +
                    "AudioSegment.idRecitation IN (${recitations.joinToString(separator = ",", transform = RecitationIdMapper)}) AND " +
                    "(AudioSegmentInfo.ayahIndex >= ${ayahs.first().ayahNumber} AND AudioSegmentInfo.ayahIndex <= ${ayahs.last().ayahNumber})"

        try {
            // The ayahs are pre-filled inside use, so every requested ayah maps to an inner map
            // even when no row matches it.
            QuranDatabaseHolder.SecondaryDbHelper.readableDatabase.rawQuery(query, null).use { cursor ->
                // Empty all ayahs first.
                ayahs.forEach { ayah -> info[ayah] = LinkedHashMap() }
                while(cursor.moveToNext()) {
                    val segmentId = cursor.getInt(0)
                    val downloadPath = cursor.getString(1)!!
                    val size = cursor.getLong(2)
                    val checkSum = cursor.getString(3)!!
                    val duration = cursor.getDouble(4)
                    val segmentIndex = cursor.getInt(5)
                    val recitationId = cursor.getInt(6)
                    val ayahIndex = cursor.getInt(7)
                    // A row is kept only if its recitation id is one that was passed in and
                    // AyahStore resolves its ayah index.
                    val recitation = recitations.find { r -> r.id == recitationId }
                    val ayah = AyahStore.getAyah(ayahIndex)
                    if (recitation != null && ayah != null) {
                        val segment = AudioSegment(segmentId, downloadPath, size, checkSum, duration, segmentIndex, recitation)
                        // Ayahs that are in the SQL range but not already keys are skipped by
                        // ?.put. A later row for the same ayah and recitation replaces the earlier
                        // one.
                        info[ayah]?.put(recitation, segment)
                    }
                }
            }
        } catch (e: SQLException) {
            logger.error(e.localizedMessage)
            throw e
        }
        return info
    }

    /**
     * Turns each recitation into its decimal id for the comma-joined IN list.
     */
    private object RecitationIdMapper : (Recitation) -> String {
        override fun invoke(r: Recitation): String {
            return r.id.toString()
        }
    }

    /**
     * A segment spanning ayahs 1 to 3 shows up three times in the map but only once here, because
     * LinkedHashSet removes it by AudioSegment equality. The sort is stable, so equal bitrates
     * keep their first-seen order.
     */
    fun loadSegments(ayahContainer: AyahGroup, recitations: List<Recitation>) : List<AudioSegment> {
        val map = queryAudioSegments(ayahContainer.ayahs, recitations)
        val set = LinkedHashSet<AudioSegment>()
        for (x in map.values)
            x.values.forEach{ set.add(it) }
        val list = set.toList()
        return list.sortedWith(Comparator.comparing<AudioSegment, Int> { media -> media.bitrate })
    }
}
