package app.audio

import java.io.File

internal class SoundExtractDirs {

    companion object {
        /**
         * Returns a new File under the app cache dir; the folder is not created here.
         */
        fun getSoundExtractDir() = File(AudioFiles.AppCacheDirs.appCacheDir, "SoundExtract")
    }
}
