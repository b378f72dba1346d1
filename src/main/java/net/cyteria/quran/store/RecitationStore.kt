/*
 * Reads recitation rows from the secondary Quran database. Rows excluded by
 * LocaleFormatter.calendarMode, rows of the Test tier and three fixed ids are dropped, and the
 * rest are published as the full list plus translation and tafsir subsets. loadRecitations must
 * complete before any of the three public lists is read, because their backing fields are
 * lateinit. findRecitation searches the loaded list, while getDownloadSizes queries per-segment
 * sizes straight from the database. A language-change receiver is registered when the object is
 * first accessed, but it takes no action.
 */
package net.cyteria.quran.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.SQLException
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.LanguageNotifications
import app.audio.LocaleFormatter
import logging.Logger
import net.cyteria.quran.App
import app.recitation.Recitation

/** Loads the recitations from the Recitation table */
object RecitationStore {
	private val TAG = "net.cyteria." + RecitationStore::class.java.name

	/**
	 * These three are assigned together only at the end of a successful loadRecitations; reading
	 * any getter before that throws UninitializedPropertyAccessException.
	 */
	private lateinit var _allRecitations : List<Recitation>
	private lateinit var _audioTranslations : List<Recitation>
	private lateinit var _audioTafsirs : List<Recitation>

	val allRecitations : List<Recitation> get() = _allRecitations
	val audioTranslations : List<Recitation> get() = _audioTranslations
	val audioTafsirs : List<Recitation> get() = _audioTafsirs

	init {
		// The receiver is registered on the application context through LocalBroadcastManager and
		// is not unregistered anywhere in this object.
		LocalBroadcastManager.getInstance(App.appContext).registerReceiver(object : BroadcastReceiver() {
			override fun onReceive(context : Context, intent : Intent) {
				when (intent.action) {
					LanguageNotifications.languageChangeNotification -> {
						// nothing is done on a language change
					}
				}

			}
		}, IntentFilter(LanguageNotifications.languageChangeNotification))
	}

	/**
	 * This is a linear search of the loaded list by id; it returns null when the id is absent,
	 * including ids removed by the filters in loadRecitations.
	 */
	fun findRecitation(recitationId : Int) : Recitation? = allRecitations.find { it.id == recitationId }

	/**
	 * The download size of each of the recitation's audio segments, by the segment's indexQuran.
	 */
	fun getDownloadSizes(recitation : Recitation) : List<DownloadInfo> {
		// The result holds one DownloadInfo per AudioSegment row of the recitation, in ascending
		// indexQuran order, and a recitation with no segments yields an empty list; use closes the
		// cursor even if reading throws.
		val sizes = mutableListOf<DownloadInfo>()
		QuranDatabaseHolder.SecondaryDbHelper.readableDatabase.rawQuery(
			"SELECT indexQuran, downloadSize FROM AudioSegment WHERE idRecitation = ? ORDER BY indexQuran",
			arrayOf(recitation.id.toString())).use {
			while (it.moveToNext()) sizes.add(DownloadInfo(it.getInt(0), it.getLong(1)))
		}
		return sizes
	}

	@Throws(RecitationStore.InternalException::class)
	fun loadRecitations() {
		Logger.instance().log(3, null, "Loading allRecitations...")
		// SQL failures are caught and held so that the removals below still run before the
		// exception is rethrown; on failure the published lists keep whatever they held before.
		var exception : SQLException? = null
		val recitations : MutableList<Recitation> = mutableListOf()
		try {
			val helper = QuranDatabaseHolder.SecondaryDbHelper.instance
			helper.readableDatabase.rawQuery("SELECT id, " +
				"localizationKey, " +
				"recitationType, " +
				"timingType, " +
				"recitationMethod, " +
				"recitationStyle, " +
				"downloadSize, " +
				"timingChecksum, " +
				"timingVersion, " +
				"timingDownloadPath, " +
				"timingDownloadSize, " +
				"accessLevel, " +
				"idReciter, " +
				"idTranslation, " +
				"idLanguage, " +
				"idAudioSegmentType" +
				" FROM Recitation", null).use {
				while (it.moveToNext()) {

					// Columns map to constructor arguments by position in the SELECT above. Each
					// enum column is resolved with !!, so a code with no matching entry throws
					// NullPointerException, which the SQLException handler does not catch. Column
					// 13 is nullable and becomes null.
					val r = Recitation(
						it.getInt(0),
						it.getString(1),
						Recitation.Kind.fromValue(it.getInt(2))!!,
						it.getInt(3).let { v -> Recitation.Unit.values().find { i -> i.value == v }!! },
						it.getInt(4).let { v -> Recitation.Style.values().find { i -> i.value == v }!! },
						it.getInt(5).let { v -> Recitation.Script.values().find { i -> i.value == v }!! },
						it.getLong(6),
						it.getString(7),
						it.getInt(8),
						it.getString(9),
						it.getLong(10),
						it.getInt(11).let { v -> Recitation.Tier.values().find { i -> i.value == v }!! },
						it.getInt(12),
						if(it.isNull(13)) null else it.getInt(13),
						it.getInt(14),
						it.getInt(15))
					// filter recitations by the user's settings
					if (r.kind == Recitation.Kind.Tafsir && LocaleFormatter.calendarMode != 2) continue
					// Together with the tafsir check above: calendarMode 2 keeps tafsirs and only
					// translations with defaultsMask 2; mode 3 drops tafsirs and keeps
					// translations with defaultsMask 3; mode 1 drops both; any other mode drops
					// tafsirs and keeps every translation.
					if (r.kind == Recitation.Kind.Translation && LocaleFormatter.calendarMode == 1) continue
					if (r.kind == Recitation.Kind.Translation && LocaleFormatter.calendarMode == 3 && r.defaultsMask != 3) continue
					if (r.kind == Recitation.Kind.Translation && LocaleFormatter.calendarMode == 2 && r.defaultsMask != 2) continue
					// Test-tier entries are dropped regardless of kind or mode.
					if (r.tier == Recitation.Tier.Test) continue

					recitations.add(r)
				}
			}
		} catch (e : SQLException) {
			Logger.instance().error(e.localizedMessage)
			exception = e
		}
		// Removes the first recitation with each of ids 2, 22 and 27 if present; these lines also
		// run after a failed query, on a partial list that is then discarded by the throw.
		recitations.indexOfFirst { it.id == 2 }.takeIf { it >= 0 }?.let { recitations.removeAt(it) }
		recitations.indexOfFirst { it.id == 22 }.takeIf { it >= 0 }?.let { recitations.removeAt(it) }
		recitations.indexOfFirst { it.id == 27 }.takeIf { it >= 0 }?.let { recitations.removeAt(it) }

		exception?.let {
			throw it
		}

		// Both subsets are drawn from this same final list, so neither contains an entry that is
		// absent from allRecitations.
		_allRecitations = recitations
		_audioTranslations = recitations.filter { it.kind == Recitation.Kind.Translation }
		_audioTafsirs = _allRecitations.filter { it.kind == Recitation.Kind.Tafsir }
		Logger.instance().log(3, null, "allRecitations did load")
	}

	class InternalException() : Exception()
}
