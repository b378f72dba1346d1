/*
 * Maps a track to the key character of its recitation's reciter.
 */
package app.audio

import app.recitation.Track

object RecitationKeyMapper : Function1<Track, Char> {
  override fun invoke(recitation: Track): Char {
    var it: Char = recitation.recitation.reciter.key
    return it
  }

}
