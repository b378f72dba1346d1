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
	 * These stay unset until loadRecitations finishes, so reading any of the getters below before
	 * then throws UninitializedPropertyAccessException.
	 */
	private lateinit var _allRecitations : List<Recitation>
	private lateinit var _audioTranslations : List<Recitation>
	private lateinit var _audioTafsirs : List<Recitation>

	val allRecitations : List<Recitation> get() = _allRecitations
	val audioTranslations : List<Recitation> get() = _audioTranslations
	val audioTafsirs : List<Recitation> get() = _audioTafsirs

	init {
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
	 * Returns null for ids that were filtered out or removed during loading, not only for unknown
	 * ids.
	 */
	fun findRecitation(recitationId : Int) : Recitation? = allRecitations.find { it.id == recitationId }

	@Throws(RecitationStore.InternalException::class)
	fun loadRecitations() {
		Logger.instance().log(3, null, "Loading allRecitations...")
		// A query failure is held here and rethrown only after the removals below, so nothing is
		// assigned on failure.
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

					// Each !! lookup throws NullPointerException for a column value with no
					// matching enum entry; the catch below does not handle that.
					val r = Recitation(
						id = it.getInt(0),
						localizationKey =  it.getString(1),
						kind =  Recitation.Kind.fromValue(it.getInt(2))!!,
						timingUnit =  it.getInt(3).let { v -> Recitation.Unit.values().find { i -> i.value == v }!! },
						style =  it.getInt(4).let { v -> Recitation.Style.values().find { i -> i.value == v }!! },
						script =  it.getInt(5).let { v -> Recitation.Script.values().find { i -> i.value == v }!! },
						fileSize =  it.getLong(6),
						timingChecksum =  it.getString(7),
						timestamp =  it.getInt(8),
						timingDownloadUrl =  it.getString(9),
						timingDownloadSize =  it.getLong(10),
						accessLevel =  it.getInt(11).let { v -> Recitation.Tier.values().find { i -> i.value == v }!! },
						reciterRef =  it.getInt(12),
						translationRef =  if(it.isNull(13)) null else it.getInt(13),
						languageRef =  it.getInt(14),
						audioSegmentTypeRef =  it.getInt(15))
					// filter recitations by the user's settings
					if (r.kind == Recitation.Kind.Tafsir && LocaleFormatter.calendarSystem != 2) continue
					// Tafsir is kept only when calendarSystem is 2. Translations are dropped when
					// it is 1, and limited to languageRef 3 or 2 when it is 3 or 2.
					if (r.kind == Recitation.Kind.Translation && LocaleFormatter.calendarSystem == 1) continue
					if (r.kind == Recitation.Kind.Translation && LocaleFormatter.calendarSystem == 3 && r.languageRef != 3) continue
					if (r.kind == Recitation.Kind.Translation && LocaleFormatter.calendarSystem == 2 && r.languageRef != 2) continue
					if (r.accessLevel == Recitation.Tier.Test) continue

					recitations.add(r)
				}
			}
		} catch (e : SQLException) {
			Logger.instance().error(e.localizedMessage)
			exception = e
		}
		// Each removal drops only the first row with that id, and is skipped when there is none.
		recitations.indexOfFirst { it.id == 2 }.takeIf { it >= 0 }?.let { recitations.removeAt(it) }
		recitations.indexOfFirst { it.id == 22 }.takeIf { it >= 0 }?.let { recitations.removeAt(it) }
		recitations.indexOfFirst { it.id == 27 }.takeIf { it >= 0 }?.let { recitations.removeAt(it) }

		// On failure, lists from an earlier successful load stay in place.
		exception?.let {
			throw it
		}

		_allRecitations = recitations
		_audioTranslations = recitations.filter { it.kind == Recitation.Kind.Translation }
		// This filters the same list as recitations, so both subsets keep the load order.
		_audioTafsirs = _allRecitations.filter { it.kind == Recitation.Kind.Tafsir }
		Logger.instance().log(3, null, "allRecitations did load")
	}

	class InternalException() : Exception()
}
