package common

import app.audio.BackupDirs

/**
 * Readies the backup folder before a backup is made or chosen: leftovers of earlier backups and
 * restores are removed and the folder is created.
 */
object BackupSupport {
    fun prepare() {
        val dir = BackupDirs.getBackupDir()
        dir.deleteRecursively()
        dir.mkdirs()
    }
}
