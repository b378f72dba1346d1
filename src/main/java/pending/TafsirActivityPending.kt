package net.cyteria.quran.view.activity

import android.os.Parcel
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity

// TEMPORARY stand-in (settings branch): TafsirActivity (wait-listed), with only what the settings'
// "about the tafsir" row names (the class and its ViewType extra). Delete when the real class
// lands.
class TafsirActivity : AppCompatActivity() {
    enum class ViewType : Parcelable {
        Ayah, About;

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
