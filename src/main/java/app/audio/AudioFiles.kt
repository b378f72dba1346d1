/*
 * Builds mp3 file names for audio segments and recitations, and resolves the app's folders as File
 * paths without creating them. The app data folder sits under the no-backup directory. The
 * temporary download folder sits under the app cache folder, which sits under the cache directory.
 */
package app.audio

import app.recitation.AudioSegment
import app.recitation.Recitation
import net.cyteria.quran.App
import java.io.File
import java.util.Locale
import kotlin.math.min

internal object AudioFiles {

    /**
     * Chosen once when the object initializes, so later changes to CalendarMode.current do not
     * change it.
     */
    val qualityPrefix = when (CalendarMode.current) {
        CalendarMode.Arabic -> "bqa"
        CalendarMode.Persian -> "bqp"
        CalendarMode.English -> "bqe"
    }

    // Names already ending in .mp3 are cut to their first six characters
    fun audioFileName(audio: AudioSegment) = when {
        // min keeps the substring in range for names shorter than six characters.
        audio.fileName.endsWith(".mp3") -> audio.fileName.substring(0, min(6, audio.fileName.length)) + ".mp3"
        else ->  audio.fileName + ".mp3"
    }

    /**
     * Locale.ROOT keeps the digits ASCII, so id 42 gives 000000042.mp3.
     */
    fun numberedFileName(recitation: Recitation) = "%09d.mp3".format(Locale.ROOT, recitation.id)

    internal class AppDataDirs {

        companion object {

            /**
             * Stored on first access, so App.instance must exist by then.
             */
            val appDataDir = File(NoBackupDirs.noBackupDir, "net.cyteria.quran")
        }
    }


    internal class AppCacheDirs {

        companion object {

            /**
             * Rebuilt from the cache directory on every access.
             */
            val appCacheDir get() = File(CacheDirs.cacheDir, "net.cyteria.quran")
        }
    }


    internal class NoBackupDirs {

        companion object {

            val noBackupDir: File = App.instance.noBackupFilesDir
        }
    }


    internal class CacheDirs {

        companion object {

            val cacheDir: File get() = App.instance.cacheDir
        }
    }


    internal class TempDirs {

        companion object

        internal class TempDownloadDirs {

            companion object {

                fun getTempDir() = File(AppCacheDirs.appCacheDir, "Download/Temp")
            }
        }
    }


    internal class HashSalts {

        companion object
    }
}
