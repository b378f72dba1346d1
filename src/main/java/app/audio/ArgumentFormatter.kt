/*
 * Turns an audio segment into an input argument of the form -i 'file', with the segment's file
 * wrapped in single quotes.
 */
package app.audio

internal class ArgumentFormatter private constructor() : (Mp3Exporter.AudioSegment) -> String {
    override fun invoke(segment: Mp3Exporter.AudioSegment): String = """-i '${segment.file}'"""

    companion object {
        internal val instance = ArgumentFormatter()
    }
}
