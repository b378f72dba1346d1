/*
 * Carries a tafsir note across Android Parcel boundaries. writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order: a presence flag with the
 * optional ayahId, the date as a Serializable, tafsirId, then text.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class ParcelableTafsirNote(val ayahId: Int?,
                           val date: Date,
                           val tafsirId: Int,
                           val text: String) : Parcelable
{
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int)
    {
        // A nullable Int cannot be written directly, so a flag comes first; ayahId 42 writes 1
        // then 42, while null writes only 0.
        if (ayahId == null)
        {
            out.writeInt(0)
        }
        else
        {
            out.writeInt(1)
            out.writeInt(ayahId)
        }
        out.writeSerializable(date)
        out.writeInt(tafsirId)
        out.writeString(text)
    }

    companion object CREATOR : Parcelable.Creator<ParcelableTafsirNote> {
        override fun createFromParcel(parcel: Parcel): ParcelableTafsirNote {
            return ParcelableTafsirNote(
                when (parcel.readInt()) {
                    // Any flag other than 0 means a second int follows holding the ayah id.
                    0   -> null
                    else -> parcel.readInt()
                },
                parcel.readSerializable() as Date,
                parcel.readInt(),
                parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ParcelableTafsirNote?> {
            return arrayOfNulls(size)
        }
    }
}
