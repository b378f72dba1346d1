/*
 * Represents one hizb quarter with names in three languages and its ayahs. hizbNumber and
 * hizbLabel derive the hizb and its quarter from the 1-based index. equals compares only id.
 * Parcelling writes the ayah count followed by each ayah, and CREATOR reads them back in the same
 * order.
 */
package app.quran

import android.os.Parcel
import android.os.Parcelable
import app.audio.getStringFormatted
import net.cyteria.quran_persian.R

class Hizb(
    val id: Int, // 0
    val index: Int, // 1
    val nameAR: String, // 2
    val nameFA: String, // 3
    val nameEN: String, // 4
    ayahs: List<Ayah> // 5
) : AyahGroup(id + 3000, ayahs) {

    /**
     * Four consecutive indexes form one hizb, so for example indexes 5 to 8 give 2.
     */
    val hizbNumber
        get() = (index - 1) / 4 + 1

    /**
     * The quarter is (index - 1) % 4. Index 6 gives quarter 1 and hizbNumber 2, which selects
     * Hizb_second formatted with 2. Index 0 gives -1, which yields an empty label.
     */
    val hizbLabel
        get() = when ((index - 1) % 4) {
            0 -> getStringFormatted(R.string.Hizb_first, hizbNumber)
            1 -> getStringFormatted(R.string.Hizb_second, hizbNumber)
            2 -> getStringFormatted(R.string.Hizb_third, hizbNumber)
            3 -> getStringFormatted(R.string.Hizb_fourth, hizbNumber)
            else -> ""
        }

    /**
     * Equality depends only on id; index, the names and the ayahs are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val that = other as? Hizb ?: return false
        if (id != that.id) return false
        return true
    }

    override fun toString() = "Hizb(index:$index)"

    override fun describeContents() = 0

    /**
     * The ayah count is written before the ayahs so the reader knows how many to rebuild.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(index)
        dest.writeString(nameAR)
        dest.writeString(nameFA)
        dest.writeString(nameEN)
        dest.writeInt(ayahs.size)
        for (ayah in ayahs) {
            ayah.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Hizb> {
            override fun createFromParcel(source: Parcel): Hizb {
                return Hizb(
                        source.readInt(),
                        source.readInt(),
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        (0 until source.readInt()).map {
                            Ayah.CREATOR.createFromParcel(source)
                        }
                )
            }

            override fun newArray(size: Int): Array<Hizb?> {
                return arrayOfNulls(size)
            }
        }
    }
}
