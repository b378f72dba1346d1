package net.cyteria.quran.other

import app.quran.Ayah

// TEMPORARY stand-in for net/cyteria/quran/other/AudioPlayer.kt (wait-listed): only the members
// App and SettingsManager name. Delete this file when AudioPlayer.kt is brought in.
class AudioPlayer {
    sealed class PlaybackSequence {
        object NoRepeat : PlaybackSequence()
        data class MultiAyah(val count: Int, val start: Ayah) : PlaybackSequence()
        object Ahead : PlaybackSequence()
        object Stop : PlaybackSequence()
        object Behind : PlaybackSequence()
        object Loop : PlaybackSequence()
        object Continuous : PlaybackSequence()

        fun id(): Int {
            return when (this) {
                NoRepeat -> 0
                Behind -> 1
                Ahead -> 2
                Stop -> 3
                Loop -> 4
                Continuous -> 5
                is MultiAyah -> count + 10
            }
        }
    }
}
