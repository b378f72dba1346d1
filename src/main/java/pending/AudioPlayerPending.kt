package net.cyteria.quran.other

import app.quran.Ayah

// TEMPORARY stand-in for net/cyteria/quran/other/AudioPlayer.kt (wait-listed): only the members
// App and SettingsManager name, and (reader branch) those MainActivity and its listeners call, in
// the real class's form; it plays nothing. Delete this file when AudioPlayer.kt is brought in.
class AudioPlayer {
    var state: PlaybackState = PlaybackState.Stopped
    var playbackRange: PlaybackRange = PlaybackRange.Quran
    private var currentAyah: Ayah? = null

    fun changePlaybackRange(value: PlaybackRange) { playbackRange = value }
    fun play(ayah: Ayah) { currentAyah = ayah }
    fun stop() { state = PlaybackState.Stopped; currentAyah = null }
    fun togglePlayPause() {}
    fun seekTo(position: Double) {}
    fun currentAyahs(): List<Ayah>? = currentAyah?.let { listOf(it) }

    enum class PlaybackState { Playing, Paused, Stopped }

    sealed class PlaybackRange {
        object Ayah : PlaybackRange()
        object Juz : PlaybackRange()
        object Surah : PlaybackRange()
        object Page : PlaybackRange()
        object Hizb : PlaybackRange()
        object Quran : PlaybackRange()
        data class MultiAyah(val count: Int) : PlaybackRange()
    }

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
