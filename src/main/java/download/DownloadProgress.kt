/*
 * Serializable byte counts for a download, with a completion fraction that returns 0.0 when the
 * total is zero.
 */
package download

class DownloadProgress( var total: Long = 0) : java.io.Serializable {
    var downloaded: Long = 0
        get() = field

    val fraction: Double
        get() = if (total == 0L) 0.0
            else downloaded.toDouble() / total

    fun isComplete(): Boolean {
        return downloaded == total
    }
}
