/*
 * Declares only an empty companion object, so it holds no paths or state.
 */
package app.audio

internal class RecitationDirs {

    companion object
}
