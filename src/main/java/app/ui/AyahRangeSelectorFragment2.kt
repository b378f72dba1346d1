/*
 * Lets the user pick the start and end ayah of a range in a dialog, using one two-column wheel
 * (surah, then ayah) for each end, and hands the result to the host. onCreate builds ayahRange
 * from the arguments, and onActivityCreated styles and fills both pickers. Each selection rewrites
 * one end of ayahRange and then rebuilds the other picker's surah list, so the start cannot move
 * past the end. Scrolling clears notifyListener, and confirmSelection keeps re-posting itself
 * until a selection sets it again, then calls the listener and dismisses. All views are reached
 * through findCachedView, which only finds them once the view exists.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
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
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.ColorUtils
import com.google.android.material.button.MaterialButton
import app.quran.Ayah
import app.quran.Surah
import app.quran.Surah as SurahInfo
import net.cyteria.quran.store.AyahRange
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.thirdparty.OptionsPickerView
import net.cyteria.quran_persian.R
import app.audio.LocaleFormatter as FontHelper
import app.audio.ResourceFunctions.getStringFormatted
import util.colorFromAttr as themeAttributeToColor

class AyahRangeSelectorFragment2 : BaseDialogFragment() {
    /**
     * Views found by id, kept until the view is destroyed or clearViewCache runs.
     */
    val viewCache6 = mutableMapOf<Int, View>()
	/**
	 * These lists back the picker columns, and selected positions are indices into them, so they
	 * must match what each picker currently shows.
	 */
	@JvmField var fromSurahs: MutableList<SurahInfo> = ArrayList()
	@JvmField var toSurahs: MutableList<SurahInfo> = ArrayList()
	@JvmField var fromAyahs: MutableList<Ayah> = ArrayList()
	@JvmField var toAyahs: MutableList<Ayah> = ArrayList()
	lateinit var ayahRange: AyahRange
	/**
	 * A value of 0 shows the start picker and 1 shows the end picker; the from and to buttons set
	 * it.
	 */
	@JvmField var selectedTab = 1
	// Cleared while a picker is scrolling; confirming waits until it is set again
	@JvmField var notifyListener = true
	// Upper bound for the listed ayahs of a single surah; 0 means no limit
	var maxAyahCount = 0
	lateinit var listener: StoreChangeListener
	/**
	 * Runs confirmRunnable on the looper of the thread that creates the fragment; at most one post
	 * is pending, because confirmSelection removes the old one first.
	 */
	private val confirmHandler = Handler()
	private val confirmRunnable = Runnable { confirmSelection() }

	/**
	 * Gives both wheels the same look: seven visible rows and a divider. The selected row uses the
	 * theme's dark text colour, and the other rows blend that colour halfway toward the
	 * background, which dims them.
	 */
	fun configurePicker(
		view: OptionsPickerView<*>
	) {
		view.apply {
			setVisibleItems(7)
			setResetSelectedPosition(true)
			setDrawSelectedRect(true)
			setShowDivider(true)
			setDividerType(0)
			setDividerColor(Color.LTGRAY)
			setSelectedItemTextColor(
				themeAttributeToColor(
					requireContext(),
					R.attr.colorDarkText
				)
			)
			setNormalItemTextColor(
				ColorUtils.blendARGB(
					themeAttributeToColor(
						requireContext(),
						R.attr.colorDarkText
					),
					themeAttributeToColor(
						requireContext(),
						R.attr.colorBackground
					),
					0.5f
				)
			)
			setTextSize(22f, true)
			setSoundEffect(true)
			setSoundEffectResource(R.raw.wheels_of_time)
			setTypeface(FontHelper.Fonts.loadFontFromPath())
			// Tighter line spacing for the Persian locale font.
			if (FontHelper.isPersianLocale) {
				setLineSpacing(-8f, true)
			}
		}
	}

	override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_ayah_range_selector, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache6.clear()
        // Drops any pending confirm so it cannot call the listener or dismiss after the view is
        // gone.
        confirmHandler.removeCallbacks(confirmRunnable)
    }

	/**
	 * Lists every surah from the first one up to the end ayah's surah. It follows the chain
	 * backward, from each surah's first ayah to the previous ayah's surah, until that yields null,
	 * then reverses the list into reading order. The ayah column is filled here with the current
	 * fromAyahs and then rebuilt by refreshFromAyahs at the end.
	 */
	fun refreshFromSurahs() {
		fromSurahs = ArrayList()
		val lastSurah = ayahRange.toAyah.surah!!
		fromSurahs.add(lastSurah)
		// Walk back through the surahs before the end of the range
		var surah: Surah? = lastSurah.ayahs.firstOrNull()?.previous?.surah
		while (surah != null) {
			fromSurahs.add(surah)
			surah = surah.ayahs.firstOrNull()?.previous?.surah
		}
		fromSurahs = fromSurahs.reversed() as MutableList<SurahInfo>
		(findCachedView(R.id.fromPickerView) as OptionsPickerView<String>).setData(
			fromSurahs.map {
				getStringFormatted(
					R.string.SurahWithIndex,
					it.number,
					it.name
				)
			},
			fromAyahs.map {
				getStringFormatted(
					R.string.LocaleNumber,
					it.numberInSurah
				)
			}
		)
		// indexOf gives -1 when the start's surah is not in the list.
		val index = fromSurahs.indexOf(ayahRange.fromAyah.surah)
		(findCachedView(R.id.fromPickerView) as OptionsPickerView<String>).opt1SelectedPosition =
			index
		refreshFromAyahs()
	}

	/**
	 * Mirrors refreshFromSurahs, but walks forward from the start's surah through the ayah after
	 * each surah's last ayah. The list is already in reading order, so it is not reversed.
	 */
	fun refreshToSurahs() {
		toSurahs = ArrayList()
		val firstSurah = ayahRange.fromAyah.surah!!
		toSurahs.add(firstSurah)
		// Walk forward through the surahs after the start of the range
		var surah: Surah? = firstSurah.ayahs.lastOrNull()?.next?.surah
		while (surah != null) {
			toSurahs.add(surah)
			surah = surah.ayahs.lastOrNull()?.next?.surah
		}
		(findCachedView(R.id.toPickerView) as OptionsPickerView<String>).setData(
			toSurahs.map {
				getStringFormatted(
					R.string.SurahWithIndex,
					it.number,
					it.name
				)
			},
			toAyahs.map {
				getStringFormatted(
					R.string.LocaleNumber,
					it.numberInSurah
				)
			}
		)
		val index = toSurahs.indexOf(ayahRange.toAyah.surah)
		(findCachedView(R.id.toPickerView) as OptionsPickerView<String>).opt1SelectedPosition =
			index
		refreshToAyahs()
	}

	/**
	 * Fills the start picker's ayah column. If start and end are in different surahs, every ayah
	 * of the start's surah is offered. If they share a surah, the list is built backward from the
	 * end ayah along previousInPage and capped by maxAyahCount. With maxAyahCount 3, the loop
	 * stops after the end ayah and two predecessors, and the reversal puts them in order.
	 */
	fun refreshFromAyahs() {
		fromAyahs = ArrayList()
		val lastAyah = ayahRange.toAyah
		val lastSurah = lastAyah.surah
		val firstSurah = ayahRange.fromAyah.surah
		if (lastSurah != firstSurah) {
			fromAyahs = ayahRange.fromAyah.surah!!.ayahs.toMutableList()
		} else {
			fromAyahs.add(lastAyah)
			var current: Ayah? = lastAyah.previousInPage
			while (current != null &&
				(maxAyahCount == 0 || fromAyahs.size < maxAyahCount)
			) {
				fromAyahs.add(current)
				current = current.previousInPage
			}
			fromAyahs = fromAyahs.reversed() as MutableList<Ayah>
		}
		// setData replaces both columns, so the surah position is saved here and restored
		// afterward.
		val position =
			(findCachedView(R.id.fromPickerView) as OptionsPickerView<String>).opt1SelectedPosition
		(findCachedView(R.id.fromPickerView) as OptionsPickerView<String>).setData(
			fromSurahs.map {
				getStringFormatted(
					R.string.SurahWithIndex,
					it.number,
					it.name
				)
			},
			fromAyahs.map {
				getStringFormatted(
					R.string.LocaleNumber,
					it.numberInSurah
				)
			}
		)
		(findCachedView(R.id.fromPickerView) as OptionsPickerView<String>).opt1SelectedPosition =
			position

		val index = fromAyahs.indexOf(ayahRange.fromAyah)
		(findCachedView(R.id.fromPickerView) as OptionsPickerView<String>).opt2SelectedPosition =
			index
	}

	/**
	 * Mirrors refreshFromAyahs for the end picker, walking forward from the start ayah along
	 * nextInPage; the list needs no reversal.
	 */
	fun refreshToAyahs() {
		toAyahs = ArrayList()
		val firstAyah = ayahRange.fromAyah
		val firstSurah = firstAyah.surah
		val lastSurah = ayahRange.toAyah.surah
		if (firstSurah != lastSurah) {
			toAyahs = ayahRange.toAyah.surah!!.ayahs.toMutableList()
		} else {
			toAyahs.add(firstAyah)
			var current: Ayah? = firstAyah.nextInPage
			while (current != null &&
				(maxAyahCount == 0 || toAyahs.size < maxAyahCount)
			) {
				toAyahs.add(current)
				current = current.nextInPage
			}
		}
		val position =
			(findCachedView(R.id.toPickerView) as OptionsPickerView<String>).opt1SelectedPosition
		(findCachedView(R.id.toPickerView) as OptionsPickerView<String>).setData(
			toSurahs.map {
				getStringFormatted(
					R.string.SurahWithIndex,
					it.number,
					it.name
				)
			},
			toAyahs.map {
				getStringFormatted(
					R.string.LocaleNumber,
					it.numberInSurah
				)
			}
		)
		(findCachedView(R.id.toPickerView) as OptionsPickerView<String>).opt1SelectedPosition =
			position
		val index = toAyahs.indexOf(ayahRange.toAyah)
		(findCachedView(R.id.toPickerView) as OptionsPickerView<String>).opt2SelectedPosition =
			index
	}

	/**
	 * Only the picker for the selected tab is shown.
	 */
	fun updatePickerVisibility() {
		(findCachedView(R.id.fromPickerView) as OptionsPickerView<*>).visibility =
			if (selectedTab == 0) View.VISIBLE else View.GONE
		(findCachedView(R.id.toPickerView) as OptionsPickerView<*>).visibility =
			if (selectedTab == 1) View.VISIBLE else View.GONE
	}

	override fun onActivityCreated(
        savedInstanceState: Bundle?
    ) {
        super.onActivityCreated(savedInstanceState)
        (findCachedView(R.id.bottomView) as CoordinatorLayout).visibility =
            View.VISIBLE
        (findCachedView(R.id.shareButton) as ImageButton).visibility = View.GONE
        (findCachedView(R.id.previousButton) as ImageButton).visibility = View.GONE
        (findCachedView(R.id.playButton) as MaterialButton).setOnClickListener {
            onTabClicked(
                0
            )
        }
        (findCachedView(R.id.fromButton) as Button).setOnClickListener {
            onTabClicked(
                1
            )
        }
        (findCachedView(R.id.toButton) as Button).setOnClickListener {
            onTabClicked(
                2
            )
        }
        if (FontHelper.isPersianLocale) {
            (findCachedView(R.id.fromButton) as Button).setLineSpacing(
                -5f,
                1f
            )
            (findCachedView(R.id.toButton) as Button).setLineSpacing(
                -5f,
                1f
            )
        }
        configurePicker(
            findCachedView(R.id.fromPickerView) as OptionsPickerView<*>
        )
        configurePicker(
            findCachedView(R.id.toPickerView) as OptionsPickerView<*>
        )
        // The start's surah list depends on the end and the end's list on the start; each refresh
        // also fills its own ayah column.
        refreshFromSurahs()
        refreshToSurahs();
        (findCachedView(R.id.fromPickerView) as OptionsPickerView<*>).contentDescription =
            "${getStringFormatted(R.string.AyahRangeSelectorViewController_From)}\n${
                getStringFormatted(
                    R.string.AyahRangeSelectorViewController_Ayah,
                    ayahRange.fromAyah.surah?.name,
                    ayahRange.fromAyah.numberInSurah
                )
            }"
        (findCachedView(R.id.fromPickerView) as OptionsPickerView<String>).setOnOptionsSelectedListener {
            onFromOptionSelected()
        }
        (findCachedView(R.id.toPickerView) as OptionsPickerView<*>).contentDescription =
            "${getStringFormatted(R.string.AyahRangeSelectorViewController_To)}\n${
                getStringFormatted(
                    R.string.AyahRangeSelectorViewController_Ayah,
                    ayahRange.toAyah.surah?.name,
                    ayahRange.toAyah.numberInSurah
                )
            }"
        (findCachedView(R.id.toPickerView) as OptionsPickerView<String>).setOnOptionsSelectedListener {
            onToOptionSelected()
        }
        (findCachedView(R.id.fromPickerView) as OptionsPickerView<String>).setOnPickerScrollStateChangedListener {
            onFromScrollStateChanged()
        }
        (findCachedView(R.id.toPickerView) as OptionsPickerView<String>).setOnPickerScrollStateChangedListener {
            onToScrollStateChanged()
        }
        (findCachedView(R.id.toButton) as Button).isActivated =
            true
        updateButtonLabels()
        (findCachedView(R.id.titleTextView) as TextView).text =
            getStringFormatted(R.string.PlayToAyahRangeSelectorViewController_Title)
    }

	override fun onAttach(
		context: Context
	) {
		super.onAttach(context)
		// Attaching fails unless the host implements StoreChangeListener.
		listener = if (context is StoreChangeListener) context else throw RuntimeException(
			"$context Must implement Interface"
		)
	}

	override fun onCreate(
		savedInstanceState: Bundle?
	) {
		super.onCreate(savedInstanceState)
		arguments?.also {
			// Bundle.getInt returns 0 for a missing key, so an absent limit means no limit.
			// Indices that getAyah cannot resolve fall back to the store's first ayah.
			val fromIndex = it.getInt(ARG_PARAM2)
			val toIndex = it.getInt(ARG_PARAM3)
			ayahRange = AyahRange().apply {
				fromAyah = AyahStore.instance.getAyah(fromIndex) ?: AyahStore.instance.ayahs[0]
				toAyah = AyahStore.instance.getAyah(toIndex) ?: AyahStore.instance.ayahs[0]
			}
			maxAyahCount = it.getInt(ARG_PARAM4)
		}
	}

	/**
	 * Cancels any queued retry first. While a wheel is scrolling, it re-posts itself every 500 ms
	 * until a selection callback sets notifyListener. Only then does the range go to the listener
	 * and the dialog close.
	 */
	fun confirmSelection() {
		confirmHandler.removeCallbacks(confirmRunnable)
		if (!notifyListener) {
			confirmHandler.postDelayed(
				confirmRunnable,
				500.toLong()
			)
			return
		}
		listener.onStoreChanged(ayahRange)
		dismiss()
	}

	/**
	 * Rebuilds the start from the picker's two positions. The ayah position is read against the
	 * list the chosen surah offers: fromAyahs if it is still the start's surah, only ayahs
	 * numbered up to the end ayah if it is the end's surah, otherwise all its ayahs. Example: the
	 * end is at ayah 5 of a surah, that surah is picked, and the ayah position is 2, so the start
	 * becomes the third of the ayahs numbered up to 5. An out-of-range position falls back to the
	 * first ayah, and an empty list leaves the range unchanged.
	 */
	private fun onFromOptionSelected() {
		notifyListener = true
		val picker = findCachedView(R.id.fromPickerView) as OptionsPickerView<String>
		val surah = fromSurahs.getOrNull(picker.opt1SelectedPosition) as? Surah ?: return
		val ayahs: List<Ayah> = when (surah) {
			ayahRange.fromAyah.surah -> fromAyahs
			ayahRange.toAyah.surah -> surah.ayahs.filter { it.numberInSurah <= ayahRange.toAyah.numberInSurah }
			else -> surah.ayahs
		}
		ayahRange.fromAyah = ayahs.getOrNull(picker.opt2SelectedPosition) ?: ayahs.firstOrNull() ?: return
		refreshFromAyahs()
		// The start changed, so the end's surah choices are rebuilt.
		refreshToSurahs()
		picker.contentDescription =
			"${getStringFormatted(R.string.AyahRangeSelectorViewController_From)}\n${
				getStringFormatted(
					R.string.AyahRangeSelectorViewController_Ayah,
					ayahRange.fromAyah.surah?.name,
					ayahRange.fromAyah.numberInSurah
				)
			}"
		updateButtonLabels()
	}

	/**
	 * Mirrors onFromOptionSelected for the end; within the start's surah, only ayahs numbered at
	 * least the start's number are used.
	 */
	private fun onToOptionSelected() {
		notifyListener = true
		val picker = findCachedView(R.id.toPickerView) as OptionsPickerView<String>
		val surah = toSurahs.getOrNull(picker.opt1SelectedPosition) as? Surah ?: return
		val ayahs: List<Ayah> = when (surah) {
			ayahRange.toAyah.surah -> toAyahs
			ayahRange.fromAyah.surah -> surah.ayahs.filter { it.numberInSurah >= ayahRange.fromAyah.numberInSurah }
			else -> surah.ayahs
		}
		ayahRange.toAyah = ayahs.getOrNull(picker.opt2SelectedPosition) ?: ayahs.firstOrNull() ?: return
		refreshToAyahs()
		// The end changed, so the start's surah choices are rebuilt.
		refreshFromSurahs()
		picker.contentDescription =
			"${getStringFormatted(R.string.AyahRangeSelectorViewController_To)}\n${
				getStringFormatted(
					R.string.AyahRangeSelectorViewController_Ayah,
					ayahRange.toAyah.surah?.name,
					ayahRange.toAyah.numberInSurah
				)
			}"
		updateButtonLabels()
	}

	/**
	 * Every reported scroll-state change clears the flag, whatever the new state, which blocks
	 * confirmation until the next selection.
	 */
	private fun onFromScrollStateChanged() {
		notifyListener = false
	}

	private fun onToScrollStateChanged() {
		notifyListener = false
	}

	/**
	 * Tab 0 confirms, and tabs 1 and 2 show the start and end pickers (selectedTab 0 and 1).
	 */
	private fun onTabClicked(
		tabIndex: Int
	) {
		when (tabIndex) {
			0 -> {
				confirmSelection()
			}
			1 -> {
				selectedTab = 0
				updatePickerVisibility()
			}
			2 -> {
				selectedTab = 1
				updatePickerVisibility()
			}
		}
		updateButtonLabels()
	}

	/**
	 * Marks the active tab's button. Each button shows a bold From or To heading on its own line
	 * above the ayah description, and a missing surah name prints as empty.
	 */
	fun updateButtonLabels() {
		(findCachedView(R.id.toButton) as Button).isActivated = selectedTab == 1
		(findCachedView(R.id.fromButton) as Button).isActivated = selectedTab == 0
		val bold = { `in`: CharSequence ->
			val b = SpannableString(`in`)
			b.setSpan(
				StyleSpan(Typeface.BOLD),
				0,
				`in`.toString().length,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
			)
			b
		}
		val updateToLabel = {
			val chunk1 = bold(
				"${getStringFormatted(R.string.AyahRangeSelectorViewController_To)}\n"
			)
			val chunk2 = SpannableString(
				getStringFormatted(
					R.string.AyahRangeSelectorViewController_Ayah,
					ayahRange.toAyah.surah?.name ?: "",
					ayahRange.toAyah.numberInSurah
				)
			)
			val combined =
				TextUtils.concat(chunk1, chunk2) as Spanned
			(findCachedView(R.id.toButton) as Button).setText(combined)
		}
		val updateFromLabel = {
			val chunk1 = bold(
				"${getStringFormatted(R.string.AyahRangeSelectorViewController_From)}\n"
			)
			val chunk2 = SpannableString(
				getStringFormatted(
					R.string.AyahRangeSelectorViewController_Ayah,
					ayahRange.fromAyah.surah?.name ?: "",
					ayahRange.fromAyah.numberInSurah
				)
			)
			val combined =
				TextUtils.concat(chunk1, chunk2) as Spanned
			(findCachedView(R.id.fromButton) as Button).setText(combined)
		}
		updateFromLabel()
		updateToLabel()
	}

	companion object {
		/**
		 * Argument keys for the start ayah index, end ayah index and maximum number of listed
		 * ayahs.
		 */
		private const val ARG_PARAM2 = "param2"
		private const val ARG_PARAM3 = "param3"
		private const val ARG_PARAM4 = "param4"
	}

	/**
	 * Looks a view up once and caches it. It returns null before the view exists or when the id is
	 * not found, and it does not cache the miss.
	 */
	fun findCachedView(viewId: Int): View? {
        var view = viewCache6[viewId]
        if (view == null) {
            view = this.view?.findViewById<View>(viewId) ?: return null
            viewCache6[viewId] = view
        }
        return view
    }

    /**
     * Forgets all cached views so later lookups search the current view again.
     */
    override fun clearViewCache() {
        viewCache6.clear()
    }
}
