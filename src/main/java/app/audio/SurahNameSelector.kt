package app.audio

import app.recitation.Recitation
import app.recitation.Track

/**
 * Picks the display name for a track: the sorted surah name for Quran recitations, otherwise the
 * recitation's name key.
 */
object SurahNameSelector : (Track) -> String {
    override fun invoke(track: Track): String {
        val recitation = track.recitation
        return if (recitation.kind == Recitation.Kind.Quran) recitation.sortSurahName() else recitation.nameKey()
    }
}
