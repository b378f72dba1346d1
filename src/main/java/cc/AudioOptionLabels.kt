/*
 * Picks the localized row text of the audio options for a range-repeat sequence or a per-ayah
 * pause; each fixed case has its own string resource, and MultiAyah and Seconds pass their count
 * as the format argument.
 */
package cc

import app.audio.getStringFormatted
import app.recitation.Track.Segment.PauseDuration
import net.cyteria.quran.other.AudioPlayer.PlaybackSequence
import net.cyteria.quran_persian.R

/** The audio options' row text for a range repeat: the unit whose ayahs repeat together. */
fun rangeKey(sequence: PlaybackSequence): String = when (sequence) {
    PlaybackSequence.NoRepeat -> getStringFormatted(R.string.AudioOptions_Items_RangeRepeat_None)
    // The unit shown follows this table, not the case name: Behind shows juz, Ahead surah, Stop
    // page, Loop hizb.
    PlaybackSequence.Behind -> getStringFormatted(R.string.AudioOptions_Items_RangeRepeat_Juz)
    PlaybackSequence.Ahead -> getStringFormatted(R.string.AudioOptions_Items_RangeRepeat_Surah)
    PlaybackSequence.Stop -> getStringFormatted(R.string.AudioOptions_Items_RangeRepeat_Page)
    PlaybackSequence.Loop -> getStringFormatted(R.string.AudioOptions_Items_RangeRepeat_Hizb)
    PlaybackSequence.Continuous -> getStringFormatted(R.string.AudioOptions_Items_RangeRepeat_Range)
    is PlaybackSequence.MultiAyah -> getStringFormatted(R.string.AudioOptions_Items_RangeRepeat_Ayahs, sequence.count)
}

/** The audio options' row text for a pause after each ayah (the player's lengths for each). */
fun pauseKey(duration: PauseDuration): String = when (duration) {
    // Zero through Four are fixed lengths, each with its own text; only Seconds carries a number.
    PauseDuration.Zero -> getStringFormatted(R.string.AudioOptions_Items_Pause_None)
    PauseDuration.One -> getStringFormatted(R.string.AudioOptions_Items_Pause_Half)
    PauseDuration.Two -> getStringFormatted(R.string.AudioOptions_Items_Pause_TwoThirds)
    PauseDuration.Three -> getStringFormatted(R.string.AudioOptions_Items_Pause_Ayah)
    PauseDuration.Four -> getStringFormatted(R.string.AudioOptions_Items_Pause_Twice)
    is PauseDuration.Seconds -> getStringFormatted(R.string.AudioOptions_Items_Pause_Seconds, duration.count)
}
