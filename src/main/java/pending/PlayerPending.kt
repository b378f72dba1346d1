package net.cyteria.quran.other

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

// TEMPORARY stand-in (reader branch) for net/cyteria/quran/other/PlayerControllerView.kt
// (wait-listed; the player branch brings it in): the view activity_main holds, with the member
// MainActivity sets. Delete this file when PlayerControllerView.kt is brought in.
class PlayerControllerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    var audioPlayer: AudioPlayer? = null
}
