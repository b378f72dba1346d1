package files

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

object FileUtils {
/**
 * Calculates the size of [dir]: its length if it is a file, otherwise the total size of its
 * contents. A directory that is a symbolic link, or that cannot be resolved, counts as empty.
 */
@Suppress("BlockingMethodInNonBlockingContext")
fun directorySize(dir: File): Long {
    if (dir.isFile) {
        return dir.length()
    }
    var result: Long = 0
    // Despite the name, this is true when the canonical and absolute paths match, so the directory
    // is not reached through a link.
    val isSymlink = try {
        if (dir.parent == null) {
            dir.canonicalFile == dir.absoluteFile
        } else {
            val fileInParent = File(dir.parentFile.canonicalFile, dir.name)
            fileInParent.canonicalFile == fileInParent.absoluteFile
        }
    } catch (e: IOException) {
        e.printStackTrace()
        return 0
    }
    // Linked directories are not followed, which also keeps link cycles from recursing forever.
    if (!isSymlink)
        return 0
    // listFiles returns null for an unreadable or missing directory; that counts as zero.
    val fileList = dir.listFiles() ?: return 0
    for (file in fileList) {
        result += directorySize(file)
    }
    return result
}

/**
 * Hashes the file using the [MessageDigest] whose algorithm is set to
 * `MD5`.
 */
fun fileMd5(file: File): String {
    val instance = MessageDigest.getInstance("MD5")
    FileInputStream(file).use { inputStream ->
        val buffer = ByteArray(8192)

        // read gives -1 at end of stream, which ends the sequence. Each count passed on limits
        // update to the bytes actually read.
        generateSequence({ inputStream.read(buffer).takeIf { it != -1 } })
            .forEach { instance.update(buffer, 0, it) }

        // Each byte becomes two lowercase hex digits, so the result has 32 characters.
        return instance.digest().joinToString("") {
            // Converts the given/current byte to string with Hex format.
            String.format(Locale.ROOT, "%02x", it);
        }
    }
}
}
