/*
 * Declares the playback actions a player screen handles, plus the binding of its play button.
 */
package app.audio

import android.widget.Button

internal interface PlayerControls {

    fun onRepeat()
    fun onShuffle()
    fun onNext()
    fun onPrevious()
    fun bindPlayButton(playButton: Button)
    fun onPause2()
    fun onResume2()
    fun onStop2()
    fun onSeek()
}
