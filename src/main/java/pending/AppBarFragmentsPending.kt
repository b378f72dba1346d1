package net.cyteria.quran.view.fragment

import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.Fragment
import app.recitation.Recitation.Kind

// TEMPORARY stand-ins (info branch): RecitationListFragment and RecitationPickerFragment
// (wait-listed), with only what AppBarActivity names; they show nothing. Delete each when the
// real class lands.
class RecitationPickerFragment : Fragment() {
    companion object {
        fun newInstance(recitationTypes: Set<Kind>) = RecitationPickerFragment()
    }
}
