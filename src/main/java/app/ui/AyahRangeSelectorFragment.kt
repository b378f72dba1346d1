/*
 * Shows a dialog with two wheel pickers for choosing the first and last ayah of a range to share
 * as text or audio, then hands the range, mode and sound types to the host activity. onCreate
 * decodes the newInstance arguments into ayahRange. onActivityCreated then wires the pickers and
 * buttons and fills both pickers and the header labels. The from picker lists ayahs reached
 * backwards from the end ayah, and the to picker lists ayahs reached forwards from the start ayah,
 * each capped by rangeLimit. Scroll-idle callbacks keep the start no later than the end by
 * refilling the opposite picker and switching sides, and the share button delivers the result
 * through notifyResult.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.audio.LocaleFormatter
import app.audio.ResourceFunctions as ResourceUtils
import app.audio.TextBuilderUtils
import app.quran.Ayah
import net.cyteria.quran.other.ResourceType
import net.cyteria.quran.store.AyahRange
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.thirdparty.OptionsPickerView
import net.cyteria.quran.thirdparty.WheelView
import net.cyteria.quran.view.fragment.TextAudioMode
import net.cyteria.quran_persian.R

class AyahRangeSelectorFragment : BaseDialogFragment() {

    /**
     * Holds the start and end ayah being edited. It is set in onCreate from the arguments, so the
     * fragment must be created through newInstance, and the pickers and callbacks change its two
     * ends in place.
     */
    lateinit var ayahRange: AyahRange
    /**
     * The most ayahs either picker may list, where 0 means no cap; with 3, each list holds its
     * anchor ayah plus at most two neighbours.
     */
    private var rangeLimit: Int = 0
    private lateinit var shareType: TextAudioMode
    /**
     * Ayahs behind the from picker's rows in reading order. Row i of the picker maps to
     * fromAyahs[i], so the list and the picker data must always be rebuilt together.
     */
    @JvmField var fromAyahs: MutableList<Ayah> = ArrayList()
    /**
     * Ayahs behind the to picker's rows in reading order, row i mapping to toAyahs[i]; it is
     * rebuilt together with the picker data.
     */
    @JvmField var toAyahs: MutableList<Ayah> = ArrayList()
    /**
     * Which end is being edited: 0 for the from side and 1 for the to side. It drives the
     * activated header button and which picker is visible.
     */
    @JvmField var selectedSide = 1
    /**
     * When false, notifyResult does not deliver; it reposts itself every 500 ms until this becomes
     * true.
     */
    @JvmField var notifyListenerDirectly: Boolean = true
    /**
     * Host activity captured in onAttach; it receives the chosen range in notifyResult.
     */
    private lateinit var listener: ItemLoader
    /**
     * The Handler is bound to the thread that creates the fragment. notifyRunnable is the only
     * callback posted to it, so removeCallbacks on it cancels every pending delivery.
     */
    private val notifyHandler = Handler()
    private val notifyRunnable = Runnable { notifyResult() }
    /**
     * Passed to the listener as decoded; it stays empty when the argument is missing.
     */
    private var soundTypes: Set<ResourceType> = emptySet()

    /**
     * Applies the shared look to either picker: seven visible rows, a selection rectangle and
     * divider, a tick sound and the app font. Unselected rows use a colour halfway between the
     * theme's dark text and background colours, so they appear faded against the background.
     */
    fun configurePicker(view: OptionsPickerView<*>) {
        view.setVisibleItems(7)
        view.setResetSelectedPosition(true)
        view.setDrawSelectedRect(true)
        view.setShowDivider(true)
        view.setDividerType(0)
        view.setDividerColor(Color.LTGRAY)

        view.setSelectedItemTextColor(ResourceUtils.resolveThemeColor(requireContext(), R.attr.colorDarkText))
        view.setNormalItemTextColor(
            ColorUtils.blendARGB(
                ResourceUtils.resolveThemeColor(requireContext(), R.attr.colorDarkText),
                ResourceUtils.resolveThemeColor(requireContext(), R.attr.colorBackground),
                0.5f
            )
        )

        view.setTextSize(22f, true)
        view.setSoundEffect(true)
        view.setSoundEffectResource(R.raw.wheels_of_time)

        view.setTypeface(LocaleFormatter.Fonts.loadFontFromPath())
        // Under the Persian locale the rows get negative line spacing, which draws them closer
        // together.
        if (LocaleFormatter.isPersianLocale) {
            view.setLineSpacing(-8f, true)
        }
    }

    /**
     * Throws a RuntimeException when the host does not implement ItemLoader, since notifyResult
     * has no other way to deliver the range.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ItemLoader) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " Must implement Interface")
        }
    }

    /**
     * Decodes the arguments written by newInstance, falling back instead of failing. An unmatched
     * share type becomes Text, an ayah id that AyahStore cannot find becomes the first stored
     * ayah, and unmatched sound type values are dropped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val v = it.getInt(ARG_SHARE_TYPE)
            shareType = TextAudioMode.values().firstOrNull { mode -> mode.value == v } ?: TextAudioMode.Text
            val fromAyahId = it.getInt(ARG_FROM_AYAH_ID)
            val toAyahId = it.getInt(ARG_TO_AYAH_ID)
            val fromAyah = AyahStore.getAyah(fromAyahId) ?: AyahStore.ayahs[0]
            val toAyah = AyahStore.getAyah(toAyahId) ?: AyahStore.ayahs[0]
            ayahRange = AyahRange()
            ayahRange.fromAyah = fromAyah
            ayahRange.toAyah = toAyah
            rangeLimit = it.getInt(ARG_RANGE_LIMIT)
            // A missing sound type array returns early and leaves soundTypes empty; the share
            // type, range and rangeLimit are already set by this point.
            val soundTypeValues =
                it.getIntArray(ARG_SOUND_TYPES) ?: return
            soundTypes = soundTypeValues.map { rt -> ResourceType.values().firstOrNull { type -> type.value == rt } }
                .filterNotNull()
                .toSet()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_ayah_range_selector, container, false)
    }

    /**
     * Cancels any pending deferred delivery, so the runnable cannot call the listener or dismiss
     * after the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        notifyHandler.removeCallbacks(notifyRunnable)
    }

    fun `_$_findCachedViewById`(id: Int): View? = view?.findViewById(id)

    /**
     * Activates the button of the side being edited and rebuilds both labels. Each label is a bold
     * first line (From or To, plus its newline) followed by the surah name and ayah number; a
     * missing surah name shows as an empty string.
     */
    fun updateHeaderLabels() {
        requireView().findViewById<Button>(R.id.toButton).isActivated = (selectedSide == 1)
        requireView().findViewById<Button>(R.id.fromButton).isActivated = (selectedSide == 0)

        val fromHeaderFirstPart =
            SpannableString(ResourceUtils.getStringFormatted(R.string.AyahRangeSelectorViewController_From) + "\n")
        val af1 = SpannableString(
            ResourceUtils.getStringFormatted(
                R.string.AyahRangeSelectorViewController_Ayah,
                ayahRange.fromAyah.surah?.name ?: "",
                ayahRange.fromAyah.numberInSurah
            )
        )
        // The bold span covers the whole header, newline included. The ayah part concatenated
        // after it therefore stays in normal weight.
        fromHeaderFirstPart.setSpan(
            StyleSpan(android.graphics.Typeface.BOLD),
            0,
            fromHeaderFirstPart.toString().length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val faSpan = TextUtils.concat(fromHeaderFirstPart, af1) as Spanned
        requireView().findViewById<Button>(R.id.fromButton).text = faSpan

        val toHeaderFirstPart =
            SpannableString(ResourceUtils.getStringFormatted(R.string.AyahRangeSelectorViewController_To) + "\n")
        val taSpan = SpannableString(
            ResourceUtils.getStringFormatted(
                R.string.AyahRangeSelectorViewController_Ayah,
                ayahRange.toAyah.surah?.name ?: "",
                ayahRange.toAyah.numberInSurah
            )
        )
        toHeaderFirstPart.setSpan(
            StyleSpan(android.graphics.Typeface.BOLD),
            0,
            toHeaderFirstPart.toString().length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val ttSpan = TextUtils.concat(toHeaderFirstPart, taSpan) as Spanned
        requireView().findViewById<Button>(R.id.toButton).text = ttSpan
    }

    /**
     * Builds the from list by walking previousInPage back from the end ayah, stopping at the first
     * null or once the list holds rangeLimit items. With the end at ayah 10, with 9 and 8 before
     * it and rangeLimit 3, it collects 10, 9, 8, which becomes 8, 9, 10; the row of the current
     * start ayah is then selected.
     */
    fun populateFromPicker() {
        fromAyahs = ArrayList()
        var ayah: Ayah? = ayahRange.toAyah
        fromAyahs.add(ayah!!)
        do {
            ayah = ayah?.previousInPage
            // The size check runs before each add, so the list never exceeds rangeLimit. With a
            // limit of 3 the size goes 1, 2, 3, and the next candidate breaks the loop.
            if (ayah != null && (rangeLimit == 0 || fromAyahs.size < rangeLimit)) {
                fromAyahs.add(ayah)
            } else
                break
        } while (true)

        // Collected backwards from the end ayah, so put them in reading order
        fromAyahs = fromAyahs.reversed().toMutableList()

        requireView().findViewById<OptionsPickerView<String>>(R.id.fromPickerView).setData(
            fromAyahs.map {
                ResourceUtils.getStringFormatted(
                    R.string.AyahRangeSelectorViewController_Ayah,
                    it.surah?.name,
                    it.numberInSurah
                )
            }
        )
        // indexOf returns -1 when the start ayah is not among the listed ayahs.
        val index = fromAyahs.indexOf(ayahRange.fromAyah)
        requireView().findViewById<OptionsPickerView<*>>(R.id.fromPickerView)
            .setOpt1SelectedPosition(index)
    }

    /**
     * Shows only the picker for selectedSide and hides the other with GONE, so it takes no space.
     */
    fun updatePickerVisibility() {
        requireView().findViewById<OptionsPickerView<*>>(R.id.fromPickerView).visibility =
            if (selectedSide == 0) View.VISIBLE else View.GONE
        requireView().findViewById<OptionsPickerView<*>>(R.id.toPickerView).visibility =
            if (selectedSide == 1) View.VISIBLE else View.GONE
    }

    /**
     * Works like populateFromPicker in the other direction. It walks nextInPage forward from the
     * start ayah under the same rangeLimit cap, so the list is already in reading order and needs
     * no reversal, then selects the end ayah's row.
     */
    fun populateToPicker() {
        toAyahs = ArrayList()
        var ayah: Ayah? = ayahRange.fromAyah
        toAyahs.add(ayah!!)
        do {
            ayah = ayah?.nextInPage
            if (ayah != null && (rangeLimit == 0 || toAyahs.size < rangeLimit)) {
                toAyahs.add(ayah)
            } else
                break
        } while (true)

        requireView().findViewById<OptionsPickerView<String>>(R.id.toPickerView)
            .setData(toAyahs.map {
                ResourceUtils.getStringFormatted(
                    R.string.AyahRangeSelectorViewController_Ayah,
                    it.surah?.name,
                    it.numberInSurah
                )
            })

        val index = toAyahs.indexOf(ayahRange.toAyah)
        requireView().findViewById<OptionsPickerView<*>>(R.id.toPickerView)
            .setOpt1SelectedPosition(index)
    }

    /**
     * Wires the buttons, styles and labels both pickers, registers their selection and scroll-idle
     * callbacks, then fills the pickers and headers. The toButton starts activated to match the
     * default selectedSide of 1.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The int passed to each PickerClickListener selects its action: 0 shares, 1 switches to
        // the from side and 2 to the to side.
        requireView().findViewById<ImageButton>(R.id.shareButton).setOnClickListener(PickerClickListener(this, 0))
        requireView().findViewById<Button>(R.id.fromButton).setOnClickListener(PickerClickListener(this, 1))
        requireView().findViewById<Button>(R.id.toButton).setOnClickListener(PickerClickListener(this, 2))

        if (LocaleFormatter.isPersianLocale) {
            requireView().findViewById<Button>(R.id.fromButton).setLineSpacing(-5f, 1f)
            requireView().findViewById<Button>(R.id.toButton).setLineSpacing(-5f, 1f)
        }

        requireView().findViewById<OptionsPickerView<*>>(R.id.fromPickerView).let { f ->
            configurePicker(f)
            // The accessibility description is built once, from the initial range, as a From or To
            // line followed by the ayah label.
            f.contentDescription = buildString {
                TextBuilderUtils.appendFormatted(R.string.AyahRangeSelectorViewController_From, arrayOf(), this, '\n')
                append(
                    ResourceUtils.getStringFormatted(
                        R.string.AyahRangeSelectorViewController_Ayah,
                        ayahRange.fromAyah.surah?.name, ayahRange.fromAyah.numberInSurah
                    )
                )
            }
            // Positions 0 and 1 route item selections to the from and to lists; positions 2 and 3
            // below route scroll-state changes.
            f.setOnOptionsSelectedListener(PickerCallbacks(this, 0))
        }

        requireView().findViewById<OptionsPickerView<*>>(R.id.toPickerView).let { t ->
            configurePicker(t)
            t.contentDescription = buildString {
                TextBuilderUtils.appendFormatted(R.string.AyahRangeSelectorViewController_To, arrayOf(), this, '\n')
                append(
                    ResourceUtils.getStringFormatted(
                        R.string.AyahRangeSelectorViewController_Ayah,
                        ayahRange.toAyah.surah?.name,
                        ayahRange.toAyah.numberInSurah
                    )
                )
            }
            t.setOnOptionsSelectedListener(PickerCallbacks(this, 1))
        }

        requireView().findViewById<OptionsPickerView<*>>(R.id.fromPickerView)
            .setOnPickerScrollStateChangedListener(PickerCallbacks(this, 2))
        requireView().findViewById<OptionsPickerView<*>>(R.id.toPickerView)
            .setOnPickerScrollStateChangedListener(PickerCallbacks(this, 3))
        requireView().findViewById<Button>(R.id.toButton).isActivated = true
        // Both lists are built from the initial range: the from list is anchored on the end ayah
        // and the to list on the start ayah.
        populateFromPicker()
        populateToPicker()
        updateHeaderLabels()
        // The text-sharing title is used only for TextAudioMode.Text; every other mode gets the
        // audio title.
        requireView().findViewById<TextView>(R.id.titleTextView).text =
            if (shareType == TextAudioMode.Text)
                ResourceUtils.getStringFormatted(R.string.ActionSheet_Items_Share)
            else
                ResourceUtils.getStringFormatted(R.string.ActionSheet_Items_ShareAudio)
    }

    /**
     * Delivers the range, then closes the dialog. While a picker still scrolls, one wait is
     * pending at a time, so repeated taps deliver the range once.
     */
    fun notifyResult() {
        // Removing first keeps at most one deferred retry queued, whether this call comes from a
        // tap or from the runnable itself.
        notifyHandler.removeCallbacks(notifyRunnable)
        if (!notifyListenerDirectly) {
            notifyHandler.postDelayed(notifyRunnable, 500)
            return
        }
        listener.loadItems(ayahRange, shareType, soundTypes)
        dismiss()
    }

    companion object {
        private const val ARG_SHARE_TYPE = "param1"
        private const val ARG_FROM_AYAH_ID = "param2"
        private const val ARG_TO_AYAH_ID = "param3"
        private const val ARG_RANGE_LIMIT = "param4"
        private const val ARG_SOUND_TYPES = "soundTypes"

        /**
         * Packs the arguments as primitives: the share type and sound types as their value codes
         * and the two ayahs as ids. onCreate maps these back through values() and AyahStore.
         */
        fun newInstance(
            type: TextAudioMode,
            ayahRange: AyahRange,
            soundTypes: Set<ResourceType>,
            rangeLimit: Int
        ): AyahRangeSelectorFragment {
            val fragment = AyahRangeSelectorFragment()
            val args = Bundle()
            args.putInt(ARG_SHARE_TYPE, type.value)
            args.putInt(ARG_FROM_AYAH_ID, ayahRange.fromAyah.id)
            args.putInt(ARG_TO_AYAH_ID, ayahRange.toAyah.id)
            args.putInt(ARG_RANGE_LIMIT, rangeLimit)
            args.putIntArray(ARG_SOUND_TYPES, soundTypes.map { st -> st.value }.toIntArray())
            fragment.arguments = args
            return fragment
        }

        /**
         * Click handler whose id selects the action; switching sides refreshes the activated
         * button and the picker visibility.
         */
        internal data class PickerClickListener(
            val fragment: AyahRangeSelectorFragment,
            val id: Int
        ) :
            View.OnClickListener {
            override fun onClick(it: View?) {
                when (id) {
                    0 -> {
                        sendHapticFeedback(it)
                        fragment.notifyResult()
                    }
                    1 -> {
                        fragment.selectedSide = 0
                        fragment.updateHeaderLabels()
                        fragment.updatePickerVisibility()
                    }
                    2 -> {
                        println("Here..")
                        fragment.selectedSide = 1
                        fragment.updateHeaderLabels()
                        fragment.updatePickerVisibility()
                    }
                }
            }
        }

        /**
         * One class serves both listener interfaces. position selects the picker and the event, so
         * each instance answers only one of the two interface calls.
         */
        internal data class PickerCallbacks(val fragment: AyahRangeSelectorFragment, val position: Int) :
            OptionsPickerView.OnOptionsSelectedListener, WheelView.OnPickerScrollStateChangedListener {
            /**
             * Acts only once scrolling has stopped. It reads the settled row from the picker and
             * keeps the start at or before the end, compared by ayah id.
             */
            override fun onPickerScrollStateChanged(scrollState: Int) {
                if (scrollState == WheelView.SCROLL_STATE_IDLE) {
                    if (position == 2) {
                        fragment.ayahRange.fromAyah =
                            fragment.fromAyahs[fragment.requireView().findViewById<OptionsPickerView<*>>(R.id.fromPickerView).getOpt1SelectedPosition()]
                        fragment.updateHeaderLabels()

                        // If the new start passes the end, the end snaps to the start and the to
                        // side is shown so a new end can be picked. For example, with the end at
                        // id 20 and the start moved to id 25, both become 25 and the to list
                        // restarts at 25.
                        if (fragment.ayahRange.toAyah.id < fragment.ayahRange.fromAyah.id) {
                            fragment.ayahRange.toAyah = fragment.ayahRange.fromAyah
                            fragment.populateToPicker()
                            fragment.selectedSide = 1
                            fragment.updateHeaderLabels()
                            fragment.updatePickerVisibility()
                        } else {
                            // Otherwise the to list is rebuilt from the new start. If the old end
                            // is no longer in it, for instance because rangeLimit cuts the list
                            // short, the end is clamped to the last listed ayah. The list is then
                            // rebuilt again so that row gets selected, since the first rebuild
                            // selected index -1.
                            fragment.populateToPicker()
                            if (!fragment.toAyahs.contains(fragment.ayahRange.toAyah)) {
                                fragment.ayahRange.toAyah = fragment.toAyahs.last()
                                fragment.populateToPicker()
                                fragment.updateHeaderLabels()
                            }
                        }
                    } else if (position == 3) {
                        // Moving the end before the start pulls the start back to it and switches
                        // to the from side. The from list is rebuilt because it is anchored on the
                        // end ayah.
                        fragment.ayahRange.toAyah =
                            fragment.toAyahs[fragment.requireView().findViewById<OptionsPickerView<*>>(R.id.toPickerView).getOpt1SelectedPosition()]
                        fragment.updateHeaderLabels()
                        if (fragment.ayahRange.toAyah.id < fragment.ayahRange.fromAyah.id) {
                            fragment.ayahRange.fromAyah = fragment.ayahRange.toAyah
                            fragment.populateFromPicker()
                            fragment.selectedSide = 0
                            fragment.updateHeaderLabels()
                            fragment.updatePickerVisibility()
                        }
                    }
                }
            }

            /**
             * Selection events only record the chosen row and refresh the labels; the order of
             * start and end is enforced later by the scroll-idle handler.
             */
            override fun invoke(selectedIndex1: Int) {
                if (position == 0) {
                    fragment.ayahRange.fromAyah = fragment.fromAyahs[selectedIndex1]
                    fragment.updateHeaderLabels()
                } else if (position == 1) {
                    fragment.ayahRange.toAyah = fragment.toAyahs[selectedIndex1]
                    fragment.updateHeaderLabels()
                }
            }
        }
    }
}
