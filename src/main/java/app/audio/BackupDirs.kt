/*
 * Builds the Backup folder path under the app cache folder on each call.
 */
package app.audio

import java.io.File

internal class BackupDirs {

    companion object {

        fun getBackupDir() = File(AudioFiles.AppCacheDirs.appCacheDir, "Backup")
    }
}
