package audio

import app.recitation.Recitation

/**
 * The recitation kinds a picker lists.
 */
object AudioTypeUtils {
    fun typeOf(kind: Recitation.Kind): Set<Recitation.Kind> = kind.ofKind()
}

fun Recitation.Kind.ofKind(): Set<Recitation.Kind> = setOf(this)

fun Array<Recitation.Kind>.ofKinds(): Set<Recitation.Kind> = toSet()
