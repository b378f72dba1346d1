/*
 * Builds the SoundExtract folder path under the app cache folder on each access.
 */
package app.audio

import java.io.File

internal class SoundExtractDirs {

    companion object {
        val soundExtractDir get() = File(AudioFiles.AppCacheDirs.appCacheDir, "SoundExtract")
    }
}
