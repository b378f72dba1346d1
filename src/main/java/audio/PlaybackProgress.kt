package audio

/**
 * What the media session and the notification show of the playback: titles, and the position,
 * duration (seconds) and speed.
 */
class PlaybackProgress {
    var albumArtist = ""
    var albumTitle = ""
    var title = ""
    var artist = ""
    var duration = 0.0
    var position = 0.0
    var speed = 1.0f

    fun displayTitle() = title

    fun displayArtist() = artist
}
