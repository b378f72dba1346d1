package app.quran.ui

import app.quran.Surah

/**
 * Maps a surah to its name as a reusable stateless function.
 */
object ResultExtractor : (Surah) -> String {
	override fun invoke(surah: Surah): String {
		return surah.name
	}
}
