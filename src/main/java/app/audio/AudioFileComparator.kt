/*
 * Orders audio segments by ascending bitrate, using compareValues on each segment's bitrate.
 */
package app.audio

import app.recitation.AudioSegment

internal class AudioFileComparator : Comparator<AudioSegment> {

    override fun compare(o1: AudioSegment, o2: AudioSegment): Int {
        return compareValues(o1.bitrate, o2.bitrate)
    }
}
