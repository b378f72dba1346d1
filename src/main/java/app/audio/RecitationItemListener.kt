/*
 * Declares the callbacks a recitation row raises for play and download taps, passing its holder.
 */
package app.audio

import app.recitation.Recitation

interface RecitationItemListener {

    fun onPlay(holder: RecitationViewHolder, recitation: Recitation)
    fun onDownload(holder: RecitationViewHolder, recitationList: Recitation)
}
