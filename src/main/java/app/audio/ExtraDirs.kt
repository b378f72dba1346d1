/*
 * Holds only empty companion objects, one of them in a nested class.
 */
package app.audio

internal class ExtraDirs {

    companion object

    class ExtraDirsOwner {

        companion object
    }
}
