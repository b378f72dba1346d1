package audio

import android.view.SoundEffectConstants
import android.view.View
import app.recitation.Recitation

/**
 * The recitation kinds a picker lists.
 */
object AudioTypeUtils {
    fun typeOf(kind: Recitation.Kind): Set<Recitation.Kind> = kind.ofKind()

    /** The system click sound of a tapped control. */
    @JvmStatic
    fun playClickSound(view: View) = view.playSoundEffect(SoundEffectConstants.CLICK)
}

fun Recitation.Kind.ofKind(): Set<Recitation.Kind> = setOf(this)

fun Array<Recitation.Kind>.ofKinds(): Set<Recitation.Kind> = toSet()
