/*
 * Function object that maps a track to its recitation by calling resolve() on the track's
 * recitation reference.
 */
package net.cyteria.quran.view.activity

import app.recitation.Recitation
import app.recitation.Track

object TrackRecitation : (Track) -> Recitation {
    override fun invoke(track: Track): Recitation {
        return track.recitation.resolve()
    }
}
