package net.cyteria.quran.view.fragment

import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.Fragment
import app.recitation.Recitation.Kind

// TEMPORARY stand-ins (info branch): RecitationListFragment and RecitationPickerFragment
// (wait-listed), with only what AppBarActivity names; they show nothing. Delete each when the
// real class lands.
class RecitationListFragment : Fragment() {
    enum class ListMode : Parcelable {
        General, InitialDownload;

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
        }

        companion object CREATOR : Parcelable.Creator<ListMode> {
            override fun createFromParcel(parcel: Parcel) = valueOf(parcel.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<ListMode>(size)
        }
    }
}

class RecitationPickerFragment : Fragment() {
    companion object {
        fun newInstance(recitationTypes: Set<Kind>) = RecitationPickerFragment()
    }
}
