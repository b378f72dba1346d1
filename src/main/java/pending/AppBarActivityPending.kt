package net.cyteria.quran.view.activity

import android.os.Parcel
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity

// TEMPORARY stand-in: AppBarActivity (wait-listed until all its fragments compile), with only
// what DownloadManager names (the class and its ViewType extra for the download notification).
// Delete when the real class lands.
class AppBarActivity : AppCompatActivity() {
    var viewType = ViewType.Credits

    enum class ViewType : Parcelable {
        QuranRecitationPicker, TranslationRecitationPicker, Credits, AboutMushaf, AboutReadingQuran,
        DownloadPrompt, RecitationList, DownloadManagerList, InitialDownload, Policy, Walkthrough,
        WhatsNew, AudioTafsirPicker, ThemePicker;

        override fun describeContents() = 0

        override fun writeToParcel(p0: Parcel, p1: Int) {
            p0.writeString(name)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ViewType> {
                override fun createFromParcel(p0: Parcel) = valueOf(p0.readString()!!)
                override fun newArray(p0: Int) = arrayOfNulls<ViewType>(p0)
            }
        }
    }
}
