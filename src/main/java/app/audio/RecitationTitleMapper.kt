/*
 * Maps a track to its reciter's display name, which may be null.
 */
package app.audio

import app.recitation.Track

object RecitationTitleMapper : Function1<Track, String?> {
  override fun invoke(recitation: Track): String? = recitation.recitation.reciter.displayName

}
