/*
 * Builds one MP3 from the recitation audio of an ayah range that is already on the device. export
 * works on a background thread: it loads timings and audio entries for each ayah and recitation,
 * and addSegment turns each pair into a time slice of a downloaded file. Slices that continue in
 * the same file are merged. The extractor joins the slices into a file named by buildTitle.
 * saveWithCover then rewrites that file through a temp copy, adding an ID3v2 tag with a cover
 * image and the range's text as lyrics. ayahRange must be set before export, saveWithCover or
 * buildTitle, or reading it throws UninitializedPropertyAccessException.
 */
package app.audio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.core.content.ContextCompat
import app.quran.Ayah
import app.model.Translation
import app.recitation.AudioSegment as AyahAudio
import app.recitation.Recitation
import app.recitation.Timing
import com.mpatric.mp3agic.ID3v24Tag
import com.mpatric.mp3agic.Mp3File
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.channels.SeekableByteChannel
import net.cyteria.quran.store.AudioSegmentLoader
import net.cyteria.quran.store.TimingStore
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.EnumSet
import java.util.Locale
import kotlin.jvm.internal.Ref.DoubleRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.math.roundToInt
import net.cyteria.quran.App
import net.cyteria.quran.other.ResourceType
import net.cyteria.quran.store.AyahRange
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.AyahTimingStyles
import net.cyteria.quran.store.DailyAyahRepository
import net.cyteria.quran_persian.R

class Mp3Exporter {
    /**
     * Gets the progress, completion and error callbacks on the main thread; when it is null,
     * results are dropped.
     */
    var settings: AudioItemCallback? = null
    lateinit var ayahRange: AyahRange
    /**
     * Set when export starts and cleared only by resetExporting, which export posts to the main
     * looper after success or failure.
     */
    var exporting = false
    val imageSizes = listOf(32, 32, 24, 128, 128, 96, 320, 128, 128, 192, 128, 128, 32, 128, 128, 128, 128, 56, 96, 256, 192)

    /**
     * Each export gets a fresh extractor, and its name becomes the worker thread's name.
     */
    fun createExtractor(): SoundExtractor {
        return SoundExtractor.Named("SoundExtractor")
    }

    fun resetExporting() {
        exporting = false
    }

    /**
     * Joins the range's audio of the given recitations into one MP3 named by buildTitle, with the
     * cover and the ayah text, on the extractor's own thread. The callbacks come on the main
     * looper: progress per joined segment, then the file, or an error when no ayah of the range
     * has its audio on the device.
     */
    fun export(recitations: List<Recitation>) {
        exporting = true
        val extractor = createExtractor()
        val main = Handler(Looper.getMainLooper())
        Thread({
            try {
                // Ayah ids are used as 1-based positions and subList's end is exclusive, so ids
                // 5..7 take indices 4, 5 and 6.
                val ayahs = AyahStore.ayahs.subList(ayahRange.fromAyah.id - 1, ayahRange.toAyah.id)
                val timings = TimingStore.loadTimings(ayahs, recitations)
                val audio = AudioSegmentLoader.queryAudioSegments(ayahs, recitations)
                // The Ref holders let the static addSegment change the shared list and running
                // total in place.
                val segments = ObjectRef<MutableList<AudioSegment>>().apply { element = mutableListOf() }
                val totalDuration = DoubleRef()
                // Iteration is ayah-major, so with two recitations the segments alternate between
                // them ayah by ayah.
                ayahs.forEach { ayah -> recitations.forEach { addSegment(timings, audio, ayahs.first(), segments, totalDuration, ayah, it) } }
                // This is caught below and reported through onExportError, like any other failure.
                if (segments.element.isEmpty()) throw Error("No audio of the range is on the device")
                val file = File(SoundExtractDirs.soundExtractDir, buildTitle())
                // Each progress value is posted separately, so settings is read when the callback
                // is delivered, not when it is scheduled.
                extractor.extract(segments.element, file) { progress -> main.post { settings?.onExportProgress(this, progress) } }
                saveWithCover(file, recitations)
                // The flag is cleared in the same main-thread post as the callback, so the
                // callback already sees exporting as false.
                main.post { resetExporting(); settings?.onExportComplete(this, file) }
            } catch (error: Throwable) {
                // Any Throwable ends up here; anything that is not an Error is wrapped in one, so
                // the callback always gets an Error.
                main.post { resetExporting(); settings?.onExportError(this, error as? Error ?: Error(error)) }
            }
        }, extractor.name).start()
    }

    /** mp3agic's Mp3File.saveMpegFrames: the file's frames, from its Xing frame when it has one. */
    private fun saveMpegFrames(mp3file: Mp3File, channel: SeekableByteChannel) {
        // Starting at the Xing frame keeps that frame; otherwise copying starts at the first audio
        // frame.
        val start = if (mp3file.hasXingFrame()) mp3file.xingOffset else mp3file.startOffset
        Files.newByteChannel(Paths.get(mp3file.filename)).use { input ->
            input.position(start.toLong())
            // endOffset is inclusive, hence the +1: start 1000 and endOffset 4999 give 4000 bytes.
            val buffer = ByteBuffer.allocate(mp3file.endOffset - start + 1)
            // One read may return fewer bytes than asked for, so reading repeats until the buffer
            // is full or the input ends.
            while (buffer.hasRemaining() && input.read(buffer) > 0) {}
            // After flip, only the bytes actually read are written.
            buffer.flip()
            channel.write(buffer)
        }
    }

    /**
     * Re-tags the exported file and replaces it with the tagged copy. If building the cover runs
     * out of memory, the file is left as the extractor wrote it.
     */
    fun saveWithCover(file: File, recitation: List<Recitation>) {
        val context = App.appContext
        var cover: Bitmap? = null
        try {
            val coverBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.quran_cover_small)
            val w = coverBitmap.width
            val h = coverBitmap.height
            // The square canvas is 1.5 times the cover's height, leaving a margin: a
            // 200-pixel-high cover gives a 300×300 canvas, with the cover drawn 50 pixels from the
            // top.
            val size = (h.toDouble() * 1.5).roundToInt()
            val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint()
            paint.color = ContextCompat.getColor(context, R.color.colorBackground)
            val rectF = RectF(Rect(0, 0, output.width, output.height))
            // With zero corner radii, this fills the whole canvas with the background colour.
            canvas.drawRoundRect(rectF, 0f, 0f, paint)
            canvas.drawBitmap(coverBitmap, (canvas.width.toFloat() - w.toFloat()) / 2f, (canvas.height.toFloat() - h.toFloat()) / 2f, null)
            cover = Bitmap.createScaledBitmap(output, 1024, 1024, false)
        } catch (error: OutOfMemoryError) {
            //ignored
        }
        // The temp file sits in the same directory as the export, so the final rename stays within
        // one folder.
        val tempFile = File(SoundExtractDirs.soundExtractDir, "Temp ${buildTitle()}")
        if (cover != null) {
            val mp3file = Mp3File(file)
            // An existing ID3v2 tag is reused; otherwise a new ID3v2.4 tag is attached to the
            // file.
            val tag = mp3file.id3v2Tag ?: ID3v24Tag().also { mp3file.id3v2Tag = it }
            val stream = ByteArrayOutputStream()
            // The bitmap is recycled right after compression because only the JPEG bytes are
            // needed from then on.
            cover.compress(Bitmap.CompressFormat.JPEG, 70, stream)
            val bytes = stream.toByteArray()
            cover.recycle()

            //ID3v2 tag
            tag.setAlbumImage(bytes, "image/jpeg")

            val translationEnabled = recitation.any { it.kind == Recitation.Kind.Translation }
            // Only the first Translation recitation supplies text, and it needs a timing style
            // from AyahTimingStyles.
            val translation: Translation? = recitation.firstOrNull { it.kind == Recitation.Kind.Translation }?.let { AyahTimingStyles.findTimingFor(it) }
            var text = ""
            // For each ayah: its minimal Arabic text, then its number in Arabic digits between
            // ornate parentheses, then a newline. When a translation is available, the translated
            // text and the localized number follow, with a blank line after.
            AyahStore.ayahs.subList(ayahRange.fromAyah.id - 1, ayahRange.toAyah.id).forEach { ayah ->
                text = "${text}${ayah.simpleMinimal} \ufd3f${DailyAyahRepository.arabicNumberFormat.format(ayah.numberInSurah)}\ufd3e\n"
                if (translationEnabled && translation != null) text = "${text}${ayah.getFormattedTranslation(translation)} (${getStringFormatted(R.string.LocaleNumber, ayah.numberInSurah)})\n\n"
            }
            tag.setLyrics(text)
            tag.setPadding(true)

            //startSave
            val filePath = tempFile.path
            // The tag and frames are read from the source while the target is written, so writing
            // to the source path itself is refused.
            if (Paths.get(mp3file.filename).toAbsolutePath().compareTo(Paths.get(filePath).toAbsolutePath()) == 0) throw IllegalArgumentException("Save filename same as source filename")
            // TRUNCATE_EXISTING overwrites a temp file left over from an earlier run.
            Files.newByteChannel(Paths.get(filePath), EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)).apply {
                use {
                    // Output layout: ID3v2 tag first, then the MPEG frames, then any custom
                    // trailing bytes, then the ID3v1 tag at the very end.
                    mp3file.id3v2Tag?.let { id3 ->
                        val id3v24Tag = ByteBuffer.wrap(id3.toBytes())
                        id3v24Tag.rewind()
                        write(id3v24Tag)
                    }
                    saveMpegFrames(mp3file, this)
                    mp3file.let { file ->
                        file.customTag?.let { extra ->
                            val id3v1Tag = ByteBuffer.wrap(extra)
                            id3v1Tag.rewind()
                            write(id3v1Tag)
                        }
                        if (file.hasId3v1Tag()) {
                            val id3v2Footer = ByteBuffer.wrap(file.id3v1Tag.toBytes())
                            id3v2Footer.rewind()
                            write(id3v2Footer)
                        }
                    }
                    close()
                }
            }
            //endSave

            //Rename File
            file.delete()
            // The original is deleted first so the rename has a free target.
            tempFile.renameTo(file)
        }
    }

    /**
     * Gives "[n]" for a single ayah and "[n-m]" for a span; a span covering a whole surah uses " -"
     * in place of the brackets.
     */
    fun buildTitle(): String = "Quran Hadi - " + (ayahRange.fromAyah.surah?.name ?: "") + (" [" + (if (ayahRange.fromAyah == ayahRange.toAyah) "${ayahRange.fromAyah.numberInSurah}" else "${ayahRange.fromAyah.numberInSurah}-${ayahRange.toAyah.numberInSurah}") + "]").let {
        // The whole-surah check: ayahs 1–7 of a 7-ayah surah give the surah name plus " -", while
        // 2–7 give " [2-7]". The !! is reached only when both ends share a surah, and a null surah
        // there throws.
        if (((ayahRange.fromAyah.surah == ayahRange.toAyah.surah) && ayahRange.fromAyah.numberInSurah == 1) && (ayahRange.toAyah.numberInSurah == ayahRange.toAyah.surah!!.ayahsCount)) " -"
        else it
    } + " Sample.example & Acme.mp3"

    companion object {
        // Adds the audio part of one ayah, merging it into the previous segment when it directly follows it in the same file
        @JvmStatic
        fun addSegment(
            timingsByRecitation: Map<Recitation, Map<Ayah, List<Timing>>>,
            audioByAyah: Map<Ayah, Map<Recitation, AyahAudio>>,
            firstAyah: Ayah,
            segments: ObjectRef<MutableList<AudioSegment>>,
            totalDuration: DoubleRef,
            ayah: Ayah,
            recitation: Recitation
        ) {
            // If either timings or audio are missing for this ayah and recitation, the pair adds
            // nothing.
            val timings = timingsByRecitation[recitation]?.get(ayah)
            val audio = audioByAyah[ayah]?.get(recitation)
            if (timings != null && audio != null) {
                // The folder is the recitation id padded to nine digits, so 42 becomes
                // "000000042"; Locale.ROOT keeps the digits ASCII.
                val folderName = "%09d".format(Locale.ROOT, audio.recitation.id)
                // The kept-files root is tried first, then the cache root; if the file is in
                // neither, the pair is skipped.
                var audioFile = File(File(File(InternalStorage.root, "Audio"), folderName), AudioFiles.fileNameFor(audio))
                if (!audioFile.exists()) {
                    val externalFolderName = "%09d".format(Locale.ROOT, audio.recitation.id)
                    audioFile = File(File(File(ExternalStorage.root, "Audio"), externalFolderName), AudioFiles.fileNameFor(audio))
                }
                if (!audioFile.exists()) return
                // When the range begins at a surah's first ayah, the slice starts at 0.0, keeping
                // any audio before the first timing.
                val start = if (ayah == firstAyah && ayah.numberInSurah == 1) 0.0 else timings[0].start
                val nextAyah = ayah.next()
                val nextTimings = timingsByRecitation[recitation]?.get(nextAyah)
                val nextAudio = audioByAyah[nextAyah]?.get(recitation)
                // The slice ends where the next ayah starts, but only if that ayah's audio is the
                // same file. Otherwise 9999999.0 marks "to end of file". For example, a start of
                // 12.5 and a next start of 20.0 give a duration of 7.5.
                var end = if (nextAyah != null && nextTimings != null && nextAudio != null && nextAudio == audio) nextTimings[0].start else 9999999.0
                // A next start of 0.0 is also treated as "to end of file".
                if (end == 0.0) end = 9999999.0
                // The end-of-file marker is replaced by the real length here, for totalDuration
                // only. With a start of 3.0 in a 60-second file, the segment's duration is
                // 9999996.0, but the total grows by 57.
                val endInFile = if (end == 9999999.0) audio.duration else end
                val duration = end - start
                val segment = AudioSegment(audioFile, start, duration, ResourceType.Quran)
                // A slice with the same file and start as an existing one is added only once.
                val alreadyAdded = segments.element.any { it.file == segment.file && it.startTime == segment.startTime }
                if (!alreadyAdded && duration != 0.0) {
                    // The slice is merged when it begins exactly where the last one ends in the
                    // same file: 0–12.5 followed by 12.5–20 becomes a single slice from 0 with
                    // duration 20.
                    if (segments.element.lastOrNull() != null && segments.element.last().file == segment.file
                        && segments.element.last().startTime + segments.element.last().duration == segment.startTime) {
                        segments.element.last().duration += segment.duration
                        totalDuration.element = endInFile - start + totalDuration.element
                    } else {
                        segments.element.add(segment)
                        totalDuration.element += endInFile - start
                    }
                }
            }
        }
    }

    /**
     * duration is mutable so merges can extend it; resourceType is only a constructor parameter
     * and is not kept.
     */
    class AudioSegment(val file: File, val startTime: Double, var duration: Double, resourceType: ResourceType)
}

/** The two roots that hold downloaded audio: kept files, then the cache. */
private object InternalStorage { val root get() = AudioFiles.AppDataDirs.appDataDir }
private object ExternalStorage { val root get() = AudioFiles.AppCacheDirs.appCacheDir }

private fun AudioFiles.fileNameFor(audio: AyahAudio) = audioFileName(audio)

/** A timing's start in seconds: TimingStore reads the startTime column into speed (the player reads it there too). */
private val Timing.start get() = speed

/**
 * A null result (no following ayah) makes addSegment fall back to "to end of file".
 */
private fun Ayah.next() = next
