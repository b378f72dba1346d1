/*
 * Holds a playback factor for one ayah of a surah. Equality and hashCode use only surah and ayah,
 * ignoring factor.
 */
package net.cyteria.quran.store

class PlaybackAdjustment internal constructor(val surah: Int, val ayah: Int, val factor: Double) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val otherAdjustment = other as? PlaybackAdjustment ?: return false
        return surah == otherAdjustment.surah && ayah == otherAdjustment.ayah
    }

    override fun hashCode(): Int {
        val result = surah.hashCode()
        return 31 * result + ayah.hashCode()
    }
}
