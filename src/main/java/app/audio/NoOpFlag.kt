/*
 * Exposes a flag whose synchronized getter always returns false.
 */
package app.audio

internal object NoOpFlag {
    val noOp
        @Synchronized get() = false
}
