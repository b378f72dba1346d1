/*
 * Holds one timed span with an optional word index and speed; equality and hashing consider only
 * startMs.
 */
package app.recitation

class Timing(
  val startMs: Int,
  val endMs: Int,
  val wordIndex: Int?,
  val speed: Double,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    val timing = other as? Timing ?: return false
    if (this.startMs != timing.startMs) return false
    return true
  }

  override fun hashCode() = this.startMs
}
