package app.quran

import android.os.Parcel
import android.os.Parcelable

/**
 * Base of every item of the Quran index (ayah, surah, page, juz, hizb). Each kind passes its id
 * shifted into its own band, so uniqueId is unique across kinds.
 */
open class Ayah2(val uniqueId: Int) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(uniqueId)
    }

    override fun equals(other: Any?) = other is Ayah2 && other.uniqueId == uniqueId

    override fun hashCode() = uniqueId
}
