/*
 * Shows one picker inside a bottom sheet dialog, and the kind of picker comes from the PickerType
 * stored under "param1" by newInstance. onViewCreated applies the day or night theme, expands the
 * sheet after its first layout and installs the toolbar as the action bar. It then builds a
 * RecitationPickerFragment or an AudioOptionsFragment and places it in fragmentHolder. listener,
 * items and selectedOptions are copied into that child at this point, so they must be set before
 * the view is created. Back, home and accept first pop the child back stack, and close the sheet
 * and finish a BottomSheetActivity host only when that stack is empty.
 */
package net.cyteria.quran.view.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import audio.ofKind
import audio.ofKinds

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.parcelize.Parcelize

import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode2 as ThemeMode
import net.cyteria.quran.view.activity.BottomSheetActivity

import net.cyteria.quran_persian.R

import app.recitation.Recitation
import app.recitation.Track

import app.ui.BackStackListener
import app.ui.ResultCallback

/**
 * You can use this BottomSheet to get a recitaion picker from user
 * or the audio options
 */
class PickerBottomSheetFragment : BottomSheetDialogFragment(), ResultCallback {
    /**
     * Parcelable so newInstance can put it into the arguments Bundle.
     */
    @Parcelize
    enum class PickerType(val value: Int) : Parcelable {
        QuranRecitationPicker(1),
        TranslationRecitationPicker(2),
        QuranAndTranslationRecitationPicker(3),
        TafsirRecitationPicker(5),
        AudioOptions(6)
    }

    /**
     * Forwards menu creation to the most recently added child; last() throws if no child fragment
     * has been added yet.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        return childFragmentManager.fragments
            .last()
            .onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val theme =
            if (SettingsManager.Display.instance.theme == ThemeMode.Night) {
                R.style.AppTheme_Dark
            } else {
                R.style.AppTheme
            }
        (activity as? BottomSheetActivity)?.setTheme(theme)

        // One-shot listener: it removes itself before acting, so the sheet is forced to
        // STATE_EXPANDED only once, after the dialog's design_bottom_sheet container exists.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val d = dialog as BottomSheetDialog?
                val bottomSheet = d?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                val behavior = BottomSheetBehavior.from(bottomSheet!!)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        });

        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        // Half the display height, e.g. a 1920 px tall screen gives a 960 px minimum.
        view.minimumHeight = displayMetrics.heightPixels / 2

        (activity as? AppCompatActivity)?.setSupportActionBar(
            view.findViewById<Toolbar>(R.id.toolbar)
        )

        // This plain cast requires an AppCompatActivity host, and the toolbar installed just above
        // provides the action bar that !! expects.
        val actionBar = (activity as AppCompatActivity).supportActionBar!!

        actionBar.setDisplayHomeAsUpEnabled(true)

        (activity as? AppCompatActivity)?.supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_expand_more)
        }

        // Missing arguments fall back to the Quran recitation picker.
        val pickerType = arguments?.getParcelable<PickerType>("param1")
            ?: PickerType.QuranRecitationPicker

        // Every recitation case passes selectedOptions as excludedRecitations, and only the
        // combined case builds its filter from two kinds with ofKinds.
        val f = when (pickerType) {
            PickerType.QuranRecitationPicker -> {
                val audioType = Recitation.Kind.Quran.ofKind()
                RecitationPickerFragment
                    .newInstance(audioType)
                    .apply {
                        excludedRecitations = selectedOptions
                    }
            }
            // The audio options child receives whatever listener and items held when the view was
            // created, which may be null.
            PickerType.AudioOptions -> {
                AudioOptionsFragment().apply {
                    pendingOption = listener
                    audioItems = items
                }
            }
            PickerType.TranslationRecitationPicker -> {
                val audioType = Recitation.Kind.Translation.ofKind()
                RecitationPickerFragment
                    .newInstance(audioType)
                    .apply {
                        excludedRecitations = selectedOptions
                    }
            }
            PickerType.TafsirRecitationPicker -> {
                val audioType = Recitation.Kind.Tafsir.ofKind()
                RecitationPickerFragment
                    .newInstance(audioType)
                    .apply {
                        excludedRecitations = selectedOptions
                    }
            }
            PickerType.QuranAndTranslationRecitationPicker -> {
                val audioType = arrayOf(Recitation.Kind.Quran, Recitation.Kind.Translation).ofKinds()
                RecitationPickerFragment
                    .newInstance(audioType)
                    .apply {
                        excludedRecitations = selectedOptions
                    }
            }
        }

        childFragmentManager
            .addOnBackStackChangedListener(BackStackListener(this))

        // replace rather than add, so a recreated view swaps out any existing child in
        // fragmentHolder.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragmentHolder, f)
            .commit()
    }

    /**
     * Cancelling the sheet also closes the host activity when it is a BottomSheetActivity.
     */
    override fun onCancel(dialog: DialogInterface) {
        (activity as? BottomSheetActivity)?.finish()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? BottomSheetActivity)?.finish()
    }

    /**
     * Night mode forces the dark bottom sheet style, otherwise the fragment's own dialog theme is
     * used.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val theme =
            if (SettingsManager.Display.instance.theme == ThemeMode.Night) {
                R.style.BottomSheetDialog_Dark
            } else {
                getTheme()
            }

        return object : BottomSheetDialog(
            requireActivity(),
            theme
        ) {
            /**
             * Back first steps out of nested child screens and closes the dialog only when the
             * child back stack is empty.
             */
            override fun onBackPressed() {
                val f = childFragmentManager
                if (f.backStackEntryCount > 0) {
                    f.popBackStack()
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_appbar, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home goes through dismissSheet, so inside a nested screen it returns one level instead
        // of closing.
        return if (item.itemId == android.R.id.home) {
            dismissSheet()
            true
        } else {
            return childFragmentManager.fragments.last().onOptionsItemSelected(item)
        }
    }

    /**
     * The key "param1" must match the one read in onViewCreated.
     */
    companion object PickerFactory {
        fun newInstance(pickerType: PickerType) = PickerBottomSheetFragment().apply {
            arguments = Bundle().apply {
                putParcelable("param1", pickerType)
            }
        }
    }

    var listener: AudioOptionsFragment.OptionKey? = null
    var items: List<Track>? = null
    /**
     * Recitations passed to recitation pickers to be excluded from the list; empty by default.
     */
    var selectedOptions = emptySet<Recitation>()

    /**
     * The chosen recitation is ignored here, and picking one only steps back one screen or closes
     * the sheet.
     */
    override fun accept(recitation: Recitation) {
        dismissSheet()
    }

    /**
     * Pops one child back stack entry if there is one, otherwise dismisses the dialog and finishes
     * a BottomSheetActivity host.
     */
    fun dismissSheet() {
        val f = childFragmentManager
        if (f.backStackEntryCount > 0) {
            f.popBackStack()
        } else {
            dismiss()
            (activity as? BottomSheetActivity)?.finish()
        }
    }
}
