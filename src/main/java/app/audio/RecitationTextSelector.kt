/*
 * Maps a track to its recitation's display title for Quran recitations, and otherwise to its short
 * title key.
 */
package app.audio

import app.recitation.Recitation
import app.recitation.Track

internal object RecitationTextSelector : Function1<Track, String?> {
    override operator fun invoke(it: Track) = if (it.recitation.kind == Recitation.Kind.Quran)
        it.recitation.displayTitle else it.recitation.titleShortKey
}
