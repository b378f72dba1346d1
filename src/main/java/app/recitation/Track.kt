/*
 * Pairs a recitation with a repeat count, speed and volume, plus a list of verse or silence
 * segments. Reads of these properties go through one lock object. Equality and hashing cover
 * recitation, count, speed and volume, but not segments.
 */
package app.recitation

import app.quran.Ayah
import java.util.Locale

class Track(
  val recitation: Recitation,
  count: Int = 1,
  speed: Double = 1.0,
  volume: Double = 1.0
) {

  private val typeName = "net.cyteria.${Track::class.java.name}"
  private val lock = Any()

  var count = count
    get() = synchronized(lock) { field }

  var speed = speed
    get() = synchronized(lock) { field }

  var volume = volume
    get() = synchronized(lock) { field }

  /**
   * The getter hands out the live list itself, so every caller shares and can change it.
   */
  var segments = mutableListOf<Segment>()
    get() = synchronized(lock) { field }

  init {
    "%010d".format(Locale.ROOT, recitation.id)
  }

  sealed class Segment {

    object Verse : Segment()

    data class Silence(val duration: PauseDuration) : Segment()

    sealed class PauseDuration {
      object Zero : PauseDuration()
      object One : PauseDuration()
      object Two : PauseDuration()
      object Three : PauseDuration()
      object Four : PauseDuration()
      data class Seconds(val count: Int) : PauseDuration()

      /**
       * Fixed pauses map to 0 through 4, and Seconds(n) maps to n + 10, so Seconds(3) gives 13.
       * hashCode reuses this code.
       */
      fun code() :Int {
        return when (this) {
          Zero -> 0
          One -> 1
          Two -> 2
          Three -> 3
          Four -> 4
          is Seconds -> this.count + 10 // offset past the fixed pause codes
        }
      }

      override fun equals(other: Any?): Boolean {
        val duration = other as? PauseDuration ?: return false
        return when (this) {
          is Zero -> duration is Zero
          is One -> duration is One
          is Two -> duration is Two
          is Three -> duration is Three
          is Four -> duration is Four
          is Seconds -> duration is Seconds && duration.count == this.count
        }
      }

      override fun hashCode(): Int {
        return code()
      }

      companion object
    }

    /**
     * Returns one fixed value per segment kind, the same for every silence whatever its pause.
     */
    fun duration() : Double {
      return when(this) {
        Verse -> 49.16
        is Silence -> 2.06
      }
    }

    /**
     * A verse segment is allowed only for the four listed ayah ids; silences are always allowed.
     */
    fun isAllowedFor(ayah: Ayah) : Boolean {
      return when(this) {
        Verse -> listOf(3518, 4255, 4846, 6125).contains(ayah.id)
        else -> true
      }
    }
  }

  override fun equals(other: Any?): Boolean {
    val track = other as? Track ?: return false
    return this.recitation == track.recitation &&
        this.count == track.count &&
        this.speed == track.speed &&
        this.volume == track.volume
  }

  /**
   * typeName is the same string for every Track, so it shifts all hashes alike. The other fields
   * match those compared in equals.
   */
  override fun hashCode(): Int {
    var result = this.recitation.id
    result = 31 * result + this.typeName.hashCode()
    result = 31 * result + this.count
    result = 31 * result + this.volume.hashCode()
    result = 31 * result + this.speed.hashCode()
    return result
  }
}
