/*
 * Shows a PickerBottomSheetFragment whose picker type comes from the SheetType in the launching
 * intent, defaulting to AudioOptions. Recitation ids listed under excludedRecitations are resolved
 * through RecitationStore and handed to the sheet as selectedOptions. For AudioOptions, the sheet
 * also takes the toggled OptionKey from the extras and a list of Tracks left in App.syncLock. The
 * activity forwards options-menu creation and item clicks to the sheet it created.
 */
package net.cyteria.quran.view.activity

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import app.quran.ui.BaseQuranActivity
import app.recitation.Recitation
import app.recitation.Track
import net.cyteria.quran.App
import net.cyteria.quran.store.RecitationStore
import net.cyteria.quran.view.fragment.AudioOptionsFragment
import net.cyteria.quran.view.fragment.PickerBottomSheetFragment
import net.cyteria.quran_persian.R

class BottomSheetActivity : BaseQuranActivity() {
    /**
     * Set only when onCreate runs without saved state; after recreation it stays null and the menu
     * calls fall through to super.
     */
    private var sheetFragment: PickerBottomSheetFragment? = null
    private var toggledItem: AudioOptionsFragment.OptionKey? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bottom_sheet)

        var sheetType = SheetType.AudioOptions
        // Ids with no matching recitation are dropped by mapNotNull, and duplicates collapse in
        // the set; with no list the set stays empty.
        var options: Set<Recitation> = emptySet()
        intent.extras?.let { bundle ->
            sheetType = bundle.getParcelable("viewType") ?: SheetType.AudioOptions
            bundle.getIntegerArrayList("excludedRecitations")?.let { l ->
                options = l.mapNotNull {
                    RecitationStore.findRecitation(it)
                }.toSet()
            }
            // toggledItem is read only on a fresh start, matching the sheet creation below.
            if (savedInstanceState == null)
                bundle.getParcelable<AudioOptionsFragment.OptionKey>("toggledItem")?.let {
                    toggledItem = it
                }
        }

        // The sheet is created and shown only on a fresh start; on recreation this whole block is
        // skipped.
        if (savedInstanceState == null) {
            sheetFragment = when (sheetType) {
                SheetType.QuranAndTranslationRecitationPicker ->
                    PickerBottomSheetFragment.newInstance(PickerBottomSheetFragment.PickerType.QuranAndTranslationRecitationPicker)
                SheetType.QuranRecitationPicker ->
                    PickerBottomSheetFragment.newInstance(PickerBottomSheetFragment.PickerType.QuranRecitationPicker)
                SheetType.TranslationRecitationPicker ->
                    PickerBottomSheetFragment.newInstance(PickerBottomSheetFragment.PickerType.TranslationRecitationPicker)
                SheetType.TafsirRecitationPicker ->
                    PickerBottomSheetFragment.newInstance(PickerBottomSheetFragment.PickerType.TafsirRecitationPicker)
                SheetType.AudioOptions -> {
                    PickerBottomSheetFragment.newInstance(PickerBottomSheetFragment.PickerType.AudioOptions).also {
                        sheetFragment = it
                        it.listener = toggledItem
                        // Tracks are handed over through App; stop here if any entry is not a Track
                        (App.syncLock as? List<*>)?.let { i ->
                            val tracks = i.filterIsInstance<Track>()
                            // The return leaves onCreate itself, so the sheet is not shown and
                            // App.syncLock is not cleared.
                            if (tracks.size != i.size) return
                            it.items = tracks
                        }
                        // Cleared once read, even when it held no list, so a later AudioOptions
                        // sheet does not pick up these tracks again.
                        App.syncLock = null
                    }
                }
            }
            sheetFragment?.selectedOptions = options
            sheetFragment?.show(supportFragmentManager, "tag")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        sheetFragment?.onCreateOptionsMenu(menu, menuInflater)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // When sheetFragment is null the click goes to super; otherwise the sheet's Boolean is
        // returned as is.
        return sheetFragment?.onOptionsItemSelected(item)
            ?: super.onOptionsItemSelected(item)
    }

    /**
     * Parceled by name only, like AppBarActivity.ViewType: reading calls valueOf, which throws for
     * an unknown name.
     */
    enum class SheetType(value: Int) : Parcelable {
        QuranRecitationPicker(1),
        TranslationRecitationPicker(2),
        QuranAndTranslationRecitationPicker(3),
        TafsirRecitationPicker(4),
        AudioOptions(5);

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(p0: Parcel, p1: Int) {
            p0.writeString(name)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SheetType> = SheetTypeCreator()
        }

        private class SheetTypeCreator : Parcelable.Creator<SheetType> {
            override fun createFromParcel(p0: Parcel): SheetType {
                return SheetType.valueOf(p0.readString()!!)
            }

            override fun newArray(p0: Int): Array<SheetType?> {
                return arrayOfNulls(p0)
            }
        }
    }
}
