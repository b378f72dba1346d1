/*
 * Loads per-ayah timings for recitations from each recitation's encrypted timing database and
 * keeps the full ayah-to-timings map in an in-memory cache, so later calls skip the file.
 * loadTimings returns, for every requested recitation, only the ayahs whose numbers fall between
 * the first and last requested ayah. Recitations with a zero timestamp get one placeholder timing
 * per requested ayah instead of a file read. Failures to find, open or query the database surface
 * as exceptions, and nothing is cached for that recitation.
 */
package net.cyteria.quran.store

import android.database.SQLException
import app.audio.AudioFiles.AppDataDirs
import logging.Logger
import security.passwordFor
import security.timingKeyMaterial
import util.digest
import net.sqlcipher.database.SQLiteDatabase
import app.quran.Ayah
import app.recitation.Recitation
import app.recitation.Timing
import java.io.File
import java.util.Locale

object TimingStore {
	private val TAG = "net.cyteria." + RecitationStore::class.java.name
	/**
	 * The cache is keyed by Recitation, so lookups depend on Recitation's equals and hashCode;
	 * each value covers every ayah in AyahStore, not just a requested range.
	 */
	private val recitationTimings = mutableMapOf<Recitation, MutableMap<Ayah, MutableList<Timing>>>()

	fun loadTimings(ayahs : List<Ayah>, recitations : List<Recitation>) : Map<Recitation, Map<Ayah, List<Timing>>> {
		val logger = Logger.instance()

		// An empty recitation list is rejected with UnsupportedOperationException rather than
		// returning an empty map.
		if (recitations.isEmpty())
			throw UnsupportedOperationException("Empty collection can't be reduced.")
		logger.debug("Loading Timings for${recitations.joinToString(" ") { it.toString() }}...")

		val recitationResults = mutableMapOf<Recitation, Map<Ayah, List<Timing>>>()
		// Every requested recitation gets an entry up front, so an empty ayah list returns a map
		// of empty maps.
		recitations.forEach { recitationResults.put(it, mutableMapOf()) }
		if (ayahs.isEmpty() || recitations.isEmpty()) return recitationResults
		recitations.forEach { recitation ->
			// selection only the requested range
			val from : Ayah?
			val to : Ayah?
			from = ayahs.firstOrNull()
			to = ayahs.lastOrNull()
			if (from == null || to == null) {
				recitationResults.put(recitation, emptyMap())
				return@forEach
			}

			// The range test is inclusive and uses only the ayahNumber of the first and last
			// elements of ayahs, so the list is expected in order; for example, ayahs numbered 5,
			// 6, 7 select cached entries with ayahNumber 5 to 7.
			val timings : Map<Ayah, List<Timing>> =
					recitationTimings[recitation]?.filter { it.key.ayahNumber >= from.ayahNumber && it.key.ayahNumber <= to.ayahNumber } ?:
					// quick lookup
					if (recitation.timestamp != 0L) {
						Logger.instance().debug("Loading Timings for $recitation")

						// the timings of a recitation are loaded only once and reused from the cache afterwards
						mutableMapOf<Ayah, MutableList<Timing>>().run {
							// Pre-seeding every known ayah with an empty list means ayahs without
							// rows still appear in the result, with no timings.
							AyahStore.ayahs.forEach {
								put(it, mutableListOf())
							}
							// The recitation id is zero-padded to nine digits, so id 42 opens
							// Timing/000000042.sad under the app data directory; Locale.ROOT keeps
							// the digits ASCII.
							val timingLocation = File(File(AppDataDirs.appDataDir, "Timing"), "%09d.sad".format(Locale.ROOT, recitation.id))
							if (!timingLocation.exists()) throw TimingStore.InternalError.General("Could not find RecitationTiming database of $recitation")
							val driver : SQLiteDatabase
							val apiCred = timingKeyMaterial(recitation)
							val apiAlg = HashSalts.digest(apiCred)
							val apiToken = QuranBase.passwordFor(recitation, apiAlg)
							// The key passed to SQLCipher is derived from the recitation in three
							// steps: key material, its digest, then passwordFor.
							driver = SQLiteDatabase.openDatabase(timingLocation.absolutePath, apiToken, null, 0)
							if (!driver.isOpen) throw TimingStore.InternalError.General("Could not open RecitationTiming database of $recitation")
							try {
								driver.rawQuery("SELECT id, " +
									"ayahIndex, " +
									"indexAyah, " +
									"startTime" +
									" FROM Timing" +
									" ORDER BY ayahIndex, indexAyah", null).use {
									while (it.moveToNext()) {
										// Columns are read by position: id into startMs, ayahIndex
										// into endMs, a nullable indexAyah into wordIndex and
										// startTime into speed. The ayah is then looked up from
										// endMs, and rows with no matching ayah, or with an ayah
										// not seeded above, are dropped.
										val timing = Timing(
											startMs = it.getInt(0),
											endMs = it.getInt(1),
											wordIndex = if (it.isNull(2)) null else it.getInt(2),
											speed = it.getDouble(3))
										val ayah = AyahStore.getAyah(timing.endMs)
										ayah?.let { a -> get(a)?.add(timing) }
									}
								}
							} catch (e : SQLException) {
								Logger.instance().error(e.localizedMessage)
								throw e
							} finally {
								// Closing in finally releases the database whether the read
								// succeeds or the rethrown SQLException propagates.
								driver.close()
							}
							// The map is cached only after a complete read, so a failed load is
							// retried on the next call.
							recitationTimings.put(recitation, this)
							filter { it.key.ayahNumber >= from.ayahNumber && it.key.ayahNumber <= to.ayahNumber }
						}
					} else {
						// Placeholder entries cover just the requested ayahs and are not cached;
						// for example, ayah number 3 gets Timing(0, 3, 0, 0.0).
						mutableMapOf<Ayah, MutableList<Timing>>().apply {
							// if timing unavailable, add one placeholder timing for each ayah
							ayahs.forEach { a -> put(a, mutableListOf(Timing(0, a.ayahNumber, 0, 0.0))) }
						}
					}

			recitationResults.put(recitation, timings.toMap())
		}

		return recitationResults
	}

	sealed class InternalError(msg : String?) : Exception(msg) {
		/**
		 * All Sql instances compare equal and share hash code 0, and none carries a message.
		 */
		class Sql protected constructor() : TimingStore.InternalError(null) {
			override fun equals(other : Any?) : Boolean = this === other || other is Sql
			override fun hashCode() : Int = 0
			override fun toString() : String = "Sql(statement=null)"
		}
		/**
		 * The description doubles as the exception message; the load path throws General when the
		 * timing file is missing or fails to open.
		 */
		data class General(val internalDescription : String?) : TimingStore.InternalError(internalDescription)
	}
}
