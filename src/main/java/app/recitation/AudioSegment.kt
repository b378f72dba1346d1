/*
 * Describes one audio file of a recitation with its size, location, duration and bitrate; two
 * segments count as equal when their ids match.
 */
package app.recitation

class AudioSegment(
  val id: Int,
  val fileName: String,
  val sizeBytes: Long,
  val url: String,
  val duration: Double,
  val bitrate: Int,
  val recitation: Recitation,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    val segment = other as? AudioSegment ?: return false
    if (this.id != segment.id) return false
    return true
  }

  override fun hashCode(): Int {
    return id
  }

  override fun toString() = "AudioSegment[id:${this.id}]"
}
