package app.audio

import com.mpatric.mp3agic.Mp3File
import com.mpatric.mp3agic.MpegFrame
import java.io.File
import java.io.FileOutputStream
import timber.log.Timber

/**
 * Joins the export's segments (each a span of one MP3 file, its inputs as ArgumentFormatter
 * writes them) into one MP3 file: the MPEG frames that start inside each span, in order. The name
 * names the thread the export runs on.
 */
open class SoundExtractor(val name: String) {

    class Named(name: String) : SoundExtractor(name)

    fun extract(segments: List<Mp3Exporter.AudioSegment>, output: File, progress: (Float) -> Unit) {
        Timber.d("%s: %s", name, segments.joinToString(" ", transform = ArgumentFormatter.instance))
        output.parentFile?.mkdirs()
        FileOutputStream(output).use { out ->
            segments.forEachIndexed { index, segment ->
                val mp3 = Mp3File(segment.file)
                val bytes = segment.file.readBytes()
                val end = segment.startTime + segment.duration
                var offset = mp3.startOffset
                var time = 0.0
                while (offset + 4 <= mp3.endOffset) {
                    val frame = MpegFrame(bytes[offset], bytes[offset + 1], bytes[offset + 2], bytes[offset + 3])
                    val length = frameLength(frame)
                    if (time >= segment.startTime && time < end) out.write(bytes, offset, length)
                    time += samplesPerFrame(frame) / frame.sampleRate.toDouble()
                    offset += length
                }
                progress((index + 1f) / segments.size)
            }
        }
    }

    /** The frame's size in bytes (MPEG 2 and 2.5 layer III frames hold half the samples of MPEG 1's). */
    private fun frameLength(frame: MpegFrame): Int {
        val padding = if (frame.hasPadding()) 1 else 0
        return if (frame.layer == MpegFrame.MPEG_LAYER_1) (12 * frame.bitrate * 1000 / frame.sampleRate + padding) * 4
        else samplesPerFrame(frame) / 8 * frame.bitrate * 1000 / frame.sampleRate + padding
    }

    private fun samplesPerFrame(frame: MpegFrame) = when (frame.layer) {
        MpegFrame.MPEG_LAYER_1 -> 384
        MpegFrame.MPEG_LAYER_2 -> 1152
        else -> if (frame.version == MpegFrame.MPEG_VERSION_1_0) 1152 else 576
    }
}
