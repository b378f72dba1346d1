/*
 * Shows a settings screen of audio playback options and writes each choice straight into
 * SettingsManager.Player.instance. The screen has a main mode and a "more" mode.
 * onCreatePreferences loads the XML for the mode, builds the value lists behind each spinner row
 * and drops rows that don't apply. resetSelections then points each spinner at the stored value
 * and enables or disables rows based on audioItems. onOptionPicked maps a spinner position back
 * into the same list, and onPreferenceTreeClick pushes picker screens or a "more" copy of this
 * fragment onto the back stack.
 */
package net.cyteria.quran.view.fragment

import android.app.Activity
import android.content.SharedPreferences
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.LinearLayoutManager

import app.ui.RepeatTime
import app.ui.ResultCallback

import cc.pauseKey
import cc.rangeKey
import app.recitation.Recitation
import app.recitation.Track
import app.recitation.Track.Segment.PauseDuration
import app.recitation.Track.Segment.PauseDuration.Zero as NoPause
import app.recitation.Track.Segment.PauseDuration.One as ShortPause
import app.recitation.Track.Segment.PauseDuration.Two as MediumPause
import app.recitation.Track.Segment.PauseDuration.Three as LongPause
import app.recitation.Track.Segment.PauseDuration.Four as ExtraLongPause
import app.audio.LocaleFormatter
import app.audio.ResourceFunctions as ResourceUtils
import audio.AudioTypeUtils
import app.audio.dpToPx

import java.util.Locale

import net.cyteria.quran.other.AudioPlayer.PlaybackSequence
import net.cyteria.quran.other.AudioPlayer.PlaybackSequence.Ahead
import net.cyteria.quran.other.AudioPlayer.PlaybackSequence.Behind
import net.cyteria.quran.other.AudioPlayer.PlaybackSequence.Continuous
import net.cyteria.quran.other.AudioPlayer.PlaybackSequence.Loop
import net.cyteria.quran.other.AudioPlayer.PlaybackSequence.MultiAyah as Repeat
import net.cyteria.quran.other.AudioPlayer.PlaybackSequence.Stop
import net.cyteria.quran.preference.SpinnerPreference
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.RecitationStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode2

import net.cyteria.quran_persian.R

class AudioOptionsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener, ResultCallback, SpinnerPreference.OnItemPickedListener {
    /**
     * Option whose spinner is opened automatically 500 ms after onCreatePreferences. It must be
     * set before that runs. Keys without a spinner here, such as Recitation, open nothing.
     */
    var pendingOption:OptionKey? = null
    /**
     * Replaced in onCreatePreferences by the mode stored under "param1" by newInstance. It stays
     * Main when there are no arguments.
     */
    private var optionsMode = OptionsMode.Main

    /**
     * Parcelled by constant name, so renaming a constant breaks any state already saved. An
     * unknown name makes valueOf throw.
     */
    enum class OptionsMode : Parcelable {
        Main,
        More;

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<OptionsMode> {
            override fun createFromParcel(parcel: Parcel) = OptionsMode.valueOf(parcel.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<OptionsMode>(size)
        }
    }

    /**
     * Tracks that the options apply to. When null, no row is removed or disabled because of item
     * kinds. It is only read in onCreatePreferences and resetSelections, so it must be assigned
     * before the preferences are created.
     */
    var audioItems:List<Track>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // A result for request code 2 is ignored. Any other successful result redraws the rows
            // so they show values that the returning screen may have changed.
            if (requestCode == 2) {
                return
            } else {
                listView.adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The "more" screen shows no menu, so the reset action exists only on the main screen.
        if (optionsMode == OptionsMode.More)
            return

        inflater.inflate(R.menu.menu_audio_options, menu)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val savedMode = arguments?.getParcelable<OptionsMode>("param1")

        if (savedMode != null)
            optionsMode = savedMode

        // The rows keyed with SettingsManager's names (the sajdah dua switch) read its file.
        preferenceManager.sharedPreferencesName = "SettingsManager"
        // The storage file name is set before the XML is loaded so that the rows persist into that
        // file rather than the default preferences.
        if (optionsMode == OptionsMode.More)
            addPreferencesFromResource(R.xml.audio_opttions_more_prefs)
        else
            addPreferencesFromResource(R.xml.audio_opttions_prefs)

        // Every list built below is indexed by spinner position in onOptionPicked and
        // resetSelections. The order of entries here is the contract between the displayed labels
        // and the stored values.
        repeatArray = ArrayList()

        // The list holds repeat counts 1 to 10 and then 0, so position 10 maps to a time of 0.
        for (i in listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0)) {
            val rt = RepeatTime(i)
            repeatArray.add(rt)
        }

        repeatRangeArray = mutableListOf(Loop, Continuous, Ahead, Behind, Stop)

        // This list is sorted ascending on purpose. The maxRate filter below can then only cut the
        // tail, so spinner positions still line up with indexes here. For example, position 3 is
        // 1.0.
        rateArray = doubleArrayOf(0.7, 0.8, 0.9, 1.0, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6).toMutableList()
        translationRateArray = doubleArrayOf(0.7, 0.8, 0.9, 1.0, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6).toMutableList()
        tafsirRateArray = doubleArrayOf(1.0, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6).toMutableList()

        // The five named pauses come first, then Seconds(1) to Seconds(60), for 65 entries in all.
        pauseDurationArray = mutableListOf(NoPause, ShortPause, MediumPause, LongPause, ExtraLongPause)

        for (i in 1..60)
            pauseDurationArray.add(PauseDuration.Seconds(i))

        val ayah1 = AyahStore.instance.getAyah(1)

        // Multi-ayah repeats for 2 to 50 are added only when ayah 1 can be loaded. The list then
        // has 5 + 49 = 54 entries; otherwise it has just the 5 fixed sequences.
        if (ayah1 != null) {
            for (i in 2..50)
                repeatRangeArray.add(Repeat(i, ayah1))
        }

        val rateKey = getString(R.string.key_audio_options_playbackRate)

        val translationRateKey = getString(R.string.key_audio_options_translationPlaybackRate)

        val tafsirRateKey = getString(R.string.key_audio_options_tafsirPlaybackRate)

        val xt = getString(R.string.key_audio_options_audioTranslation)

        val xtf = getString(R.string.key_audio_options_audioTafsir)

        val rk = getString(R.string.key_audio_options_recitation)

        // Tafsir rate row removal below depends on this value being 1 or 3.
        val cm = LocaleFormatter.calendarMode

        //Remove translations if not available
        if (RecitationStore.audioTranslations.size < 2)
            // With fewer than two audio translations there is nothing to choose, so the picker row
            // is dropped. The translation rate row stays as long as at least one translation
            // exists.
            preferenceScreen.removePreferenceRecursively(xt)

        //Remove tafsir rate for calendar modes 1 and 3
        if (cm == 1 || cm == 3)
            preferenceScreen.removePreferenceRecursively(tafsirRateKey)

        //Remove tafsirs if not available
        if (RecitationStore.audioTafsirs.size < 2)
            preferenceScreen.removePreferenceRecursively(xtf)

        //Remove translation rate if translation not available
        if (RecitationStore.audioTranslations.size < 1)
            preferenceScreen.removePreferenceRecursively(translationRateKey)

        //If one item and its tafsir
        if (audioItems != null) {
            // The size check runs first, so firstOrNull only examines a single-item list. An empty
            // list counts as not tafsir-only and takes the else branch.
            val gotTafsirOnly = audioItems?.size == 1 && audioItems?.firstOrNull()?.recitation?.kind == Recitation.Kind.Tafsir

            if (gotTafsirOnly) {
                //Is tafsir, remove recitation and translation and specific options
                preferenceScreen.removePreferenceRecursively(rk)
                preferenceScreen.removePreferenceRecursively(xt)
                preferenceScreen.removePreferenceRecursively(getString(R.string.key_audio_options_rangeRepeat))
                preferenceScreen.removePreferenceRecursively(getString(R.string.key_audio_options_rangeRepeatCount))
                preferenceScreen.removePreferenceRecursively(getString(R.string.key_audio_options_ayahRepeat))
                preferenceScreen.removePreferenceRecursively(rateKey)
                preferenceScreen.removePreferenceRecursively(translationRateKey)
            } else {
                //No tafsir audio if not audio tafsir, but other ayah options can still be edited
                preferenceScreen.removePreferenceRecursively(xtf)
                preferenceScreen.removePreferenceRecursively(tafsirRateKey)
            }
        }

        // These lookups may return null because rows were removed above, so every later call uses
        // a safe call.
        val rRange = preferenceScreen.findPreference<androidx.preference.Preference>(getString(R.string.key_audio_options_rangeRepeat)) as SpinnerPreference?

        //Range repeat options
        rRange?.updateItems(repeatRangeArray.map { rangeKey(it) })
        rRange?.itemPickedListener = this

        //Range repeat count options
        val rRangeCount = preferenceScreen.findPreference<androidx.preference.Preference>(getString(R.string.key_audio_options_rangeRepeatCount)) as SpinnerPreference?
        rRangeCount?.updateItems(repeatArray.map { it.label })
        rRangeCount?.itemPickedListener = this

        //Ayah repeat options
        val pay = preferenceScreen.findPreference<androidx.preference.Preference>(getString(R.string.key_audio_options_ayahRepeat)) as SpinnerPreference?
        pay?.updateItems(repeatArray.map { it.label })
        pay?.itemPickedListener = this

        // With the Tahdir style, rates above 1.5 are hidden. For example, 0.7 to 1.5 gives 9
        // entries instead of 10.
        var maxRate:Double = Double.MAX_VALUE

        if (SettingsManager.Player.instance.currentRecitation.style == Recitation.Style.Tahdir)
            maxRate = 1.5

        //Playback rate
        val ppr = preferenceScreen.findPreference<androidx.preference.Preference>(rateKey) as SpinnerPreference?
        ppr?.updateItems(rateArray.filter { it <= maxRate }.map { String.format(Locale.ROOT, "%.1fx", it) })
        ppr?.itemPickedListener = this

        val tpr = preferenceScreen.findPreference<androidx.preference.Preference>(translationRateKey) as SpinnerPreference?
        tpr?.updateItems(translationRateArray.map { String.format(Locale.ROOT, "%.1fx", it) })
        tpr?.itemPickedListener = this

        val tfpr = preferenceScreen.findPreference<androidx.preference.Preference>(tafsirRateKey) as SpinnerPreference?
        tfpr?.updateItems(tafsirRateArray.map { String.format(Locale.ROOT, "%.1fx", it) })
        tfpr?.itemPickedListener = this

        //Pause duration
        val pd = preferenceScreen.findPreference<androidx.preference.Preference>(getString(R.string.key_audio_options_pauseDuration)) as SpinnerPreference?
        pd?.updateItems(pauseDurationArray.map { "${pauseKey(it)}" })
        pd?.itemPickedListener = this

        // Runs after all the item lists have been filled, because it selects positions in them.
        resetSelections()

        if (pendingOption != null) {
            val pendingPreference = when (pendingOption) {
                OptionKey.AyahRepeat -> pay
                OptionKey.RangeRepeat -> rRange
                OptionKey.RangeRepeatCount -> rRangeCount
                OptionKey.PlaybackRate -> ppr
                OptionKey.TranslationPlaybackRate -> tpr
                OptionKey.TafsirPlaybackRate -> tfpr
                else -> null
            }
            // The delay gives the list time to lay out before the click opens the spinner.
            // Handler() binds to the looper of the thread running this method.
            Handler().postDelayed({ pendingPreference?.performClick() }, 500)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(mode:OptionsMode):Fragment {
            val fragment = AudioOptionsFragment()
            val args = Bundle()
            args.putParcelable("param1", mode)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val ctx = view.context

        // The preference list has no background of its own here, so the theme's background colour
        // is painted behind it.
        view.setBackgroundColor(ResourceUtils.resolveThemeColor(ctx, R.attr.colorBackground))

        return view
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        (listView.layoutManager as? LinearLayoutManager)?.onRestoreInstanceState(null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // In the night theme, dividers get a dark theme colour and a height of 1.5 dp converted to
        // pixels.
        if (SettingsManager.Display.instance.theme == ThemeMode2.Night) {
            setDivider(ColorDrawable(ResourceUtils.resolveThemeColor(requireContext(), R.attr.colorDarkGray)))
            setDividerHeight(requireContext().dpToPx(1.5F).toInt())
        }

        // Repeats the rate filter and selection from onCreatePreferences, using the same Tahdir
        // limit so positions stay aligned with rateArray.
        var maxRate:Double = Double.MAX_VALUE

        if (SettingsManager.Player.instance.currentRecitation.style == Recitation.Style.Tahdir)
            maxRate = 1.5

        val ppr = preferenceScreen.findPreference<androidx.preference.Preference>(getString(R.string.key_audio_options_playbackRate)) as SpinnerPreference?
        ppr?.updateItems(rateArray.filter { it <= maxRate }.map { String.format(Locale.ROOT, "%.1fx", it) })

        var pri = rateArray.indexOfFirst { it == SettingsManager.Player.instance.playbackRate }

        if (pri < 0)
            pri = rateArray.indexOf(1.0)

        ppr?.selectItemAt(pri)

        val activity = activity as? androidx.appcompat.app.AppCompatActivity
        activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The toolbar title view is found through the view's grandparent, so this depends on the
        // layout that hosts the fragment. If that host is not a ViewGroup, the title is simply
        // left alone.
        val titleHost = view?.parent?.parent as? ViewGroup
        val toolbarTitle = titleHost?.findViewById<TextView>(R.id.toolbarTitle)

        toolbarTitle?.visibility = View.VISIBLE
        toolbarTitle?.text = ResourceUtils.getStringFormatted(R.string.AudioOptions_Title)

        // The generic title is set first and then replaced on the "more" screen.
        if (optionsMode == OptionsMode.More) {
            toolbarTitle?.text = ResourceUtils.getStringFormatted(R.string.AudioOptions_Items_MoreOptions)
        }
    }

    /**
     * Syncs every spinner to the stored player settings, then sets which rows are enabled. It is
     * called at creation and after a reset.
     */
    private fun resetSelections() {
        val rTafsir = Recitation.Kind.Tafsir

        val rTranslation = Recitation.Kind.Translation

        val rRange = preferenceScreen.findPreference<androidx.preference.Preference>(getString(R.string.key_audio_options_rangeRepeat)) as SpinnerPreference?
        val rri = repeatRangeArray.indexOfFirst { it == SettingsManager.Player.instance.repeatRange }.coerceAtLeast(0)
        rRange?.selectItemAt(rri)

        val rRangeCount = preferenceScreen.findPreference<androidx.preference.Preference>(getString(R.string.key_audio_options_rangeRepeatCount)) as SpinnerPreference?
        val rci = repeatArray.indexOfFirst { it.time == SettingsManager.Player.instance.repeatRangeCount }.coerceAtLeast(0)
        rRangeCount?.selectItemAt(rci)

        val pay = preferenceScreen.findPreference<androidx.preference.Preference>(getString(R.string.key_audio_options_ayahRepeat)) as SpinnerPreference?
        val payi = repeatArray.indexOfFirst { it.time == SettingsManager.Player.instance.repeatCount }.coerceAtLeast(0)
        pay?.selectItemAt(payi)

        val ppr = preferenceScreen.findPreference<androidx.preference.Preference>(getString(R.string.key_audio_options_playbackRate)) as SpinnerPreference?
        var pri = rateArray.indexOfFirst { it == SettingsManager.Player.instance.playbackRate }

        if (pri < 0)
            pri = rateArray.indexOf(1.0)

        ppr?.selectItemAt(pri)

        val translationRate = preferenceScreen.findPreference<androidx.preference.Preference>(getString(R.string.key_audio_options_translationPlaybackRate)) as SpinnerPreference?
        var translationri = translationRateArray.indexOfFirst { it == SettingsManager.Player.instance.translationPlaybackRate }

        if (translationri < 0)
            translationri = translationRateArray.indexOf(1.0)

        translationRate?.selectItemAt(translationri)

        val tafsirRate = preferenceScreen.findPreference<androidx.preference.Preference>(getString(R.string.key_audio_options_tafsirPlaybackRate)) as SpinnerPreference?
        var tafsirri = tafsirRateArray.indexOfFirst { it == SettingsManager.Player.instance.tafsirPlaybackRate }

        if (tafsirri < 0)
            // In tafsirRateArray, 1.0 is the first entry, so the fallback index here is 0.
            tafsirri = tafsirRateArray.indexOf(1.0)

        tafsirRate?.selectItemAt(tafsirri)

        val pd = preferenceScreen.findPreference<androidx.preference.Preference>(getString(R.string.key_audio_options_pauseDuration)) as SpinnerPreference?
        val pdi = pauseDurationArray.indexOfFirst { it == SettingsManager.Player.instance.pauseDuration }.coerceAtLeast(0)
        pd?.selectItemAt(pdi)

        // Every row is enabled first so that a later call with different audioItems never leaves a
        // row disabled from an earlier state.
        pay?.setEnabled(true)
        translationRate?.setEnabled(true)
        tafsirRate?.setEnabled(true)
        rRange?.setEnabled(true)
        rRangeCount?.setEnabled(true)
        ppr?.setEnabled(true)

        // Example: with items [Quran, Tafsir], ayah repeat and translation rate are disabled,
        // while tafsir rate and the range rows stay enabled because there are two items.
        if (audioItems != null) {
            //Ayah repeat is off when any item is an audio tafsir
            pay?.setEnabled(!(audioItems?.any { it.recitation.kind == rTafsir } ?: false))

            //Make translation rate enabled if audio translation is available
            translationRate?.setEnabled(audioItems?.any { it.recitation.kind == rTranslation } ?: false)

            //Make tafsir rate enabled if audio tafsir is available
            tafsirRate?.setEnabled(audioItems?.any { it.recitation.kind == rTafsir } ?: false)


            //Range settings are off when the only item is an audio tafsir
            val enableRangeSettings = audioItems?.size != 1 || audioItems?.get(0)?.recitation?.kind != rTafsir

            rRange?.setEnabled(enableRangeSettings)
            rRangeCount?.setEnabled(enableRangeSettings)

            //Playback rate follows the range settings
            ppr?.setEnabled(enableRangeSettings)
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_rest -> {
                val sm = SettingsManager.Player.instance

                // These defaults match the fallbacks used in resetSelections: a range of Loop,
                // counts of 1, rates of 1.0 and no pause.
                sm.repeatCount = 1
                sm.repeatRange = Loop
                sm.repeatRangeCount = 1
                sm.playbackRate = 1.0
                sm.translationPlaybackRate = 1.0
                sm.tafsirPlaybackRate = 1.0
                sm.pauseDuration = NoPause
                sm.playDuaForSajdah = true

                // The spinners are re-synced from the values just written, and the adapter redraw
                // refreshes rows that are not spinners, such as the sajdah dua switch.
                resetSelections()

                listView.adapter?.notifyDataSetChanged()
            }

            else -> return false
        }

        return true
    }

    /**
     * Does nothing. A recitation passed in here changes no row.
     */
    override fun accept(recitation: Recitation) {
    }

    /**
     * Names the rows that pendingOption can target. It is parcelled by constant name, like
     * OptionsMode.
     */
    enum class OptionKey : Parcelable {
        Recitation,
        AudioTranslation,
        AudioTafsir,
        AyahRepeat,
        RangeRepeat,
        RangeRepeatCount,
        PlaybackRate,
        TranslationPlaybackRate,
        TafsirPlaybackRate,
        AutoResetAudioOptions,
        PauseDuration,
        PlayDuaForSajdah,
        MoreOptions;

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<OptionKey> {

            override fun createFromParcel(parcel: Parcel) = OptionKey.valueOf(parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<OptionKey>(size)

        }
    }

    /**
     * Does nothing. Spinner changes are saved in onOptionPicked instead.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        //Nothing
    }

    /**
     * These lists are filled in onCreatePreferences. Any use before that throws because they are
     * lateinit.
     */
    private lateinit var repeatRangeArray:MutableList<PlaybackSequence>

    private lateinit var repeatArray:MutableList<RepeatTime>

    private lateinit var translationRateArray:MutableList<Double>

    private lateinit var rateArray:MutableList<Double>

    private lateinit var tafsirRateArray:MutableList<Double>

    private lateinit var pauseDurationArray:MutableList<PauseDuration>

    /**
     * The row is identified by its preference key. getOrNull ignores a position outside the list,
     * so an out-of-range pick changes no setting. Example: position 10 on ayah repeat stores a
     * repeatCount of 0.
     */
    override fun onOptionPicked(view: AdapterView<*>?, currentView: View?, position: Int, preference: SpinnerPreference) {
        val key = preference.key

        val settingsManager = SettingsManager.Player.instance

        if (key == getString(R.string.key_audio_options_rangeRepeat))
            repeatRangeArray.getOrNull(position)?.let { settingsManager.repeatRange = it }
        else if (key == getString(R.string.key_audio_options_rangeRepeatCount))
            repeatArray.getOrNull(position)?.let { settingsManager.repeatRangeCount = it.time }
        else if (key == getString(R.string.key_audio_options_ayahRepeat))
            repeatArray.getOrNull(position)?.let { settingsManager.repeatCount = it.time }
        else if (key == getString(R.string.key_audio_options_playbackRate))
            rateArray.getOrNull(position)?.let { settingsManager.playbackRate = it }
        else if (key == getString(R.string.key_audio_options_translationPlaybackRate))
            translationRateArray.getOrNull(position)?.let { settingsManager.translationPlaybackRate = it }
        else if (key == getString(R.string.key_audio_options_tafsirPlaybackRate))
            tafsirRateArray.getOrNull(position)?.let { settingsManager.tafsirPlaybackRate = it }
        else if (key == getString(R.string.key_audio_options_pauseDuration))
            pauseDurationArray.getOrNull(position)?.let { settingsManager.pauseDuration = it }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        val fm = parentFragmentManager
        val transaction = fm.beginTransaction()

        // The slide animations are mirrored for right-to-left layouts so that screens enter from
        // the reading side.
        if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_LTR) {
            transaction.setCustomAnimations(R.anim.from_right_in, R.anim.from_left_out, R.anim.from_left_in, R.anim.from_right_out)
        } else {
            transaction.setCustomAnimations(R.anim.from_left_in, R.anim.from_right_out, R.anim.from_right_in, R.anim.from_left_out)
        }

        // Each matching key replaces the holder's content and adds the transaction to the back
        // stack, so Back returns to this screen. A key that matches nothing leaves the transaction
        // uncommitted.
        val key = preference?.key

        if (key == getString(R.string.key_audio_options_recitation)) {
            val fragment = RecitationPickerFragment.newInstance(AudioTypeUtils.typeOf(Recitation.Kind.Quran))
            transaction.replace(R.id.fragmentHolder, fragment)
            transaction.addToBackStack(null)
            transaction.commit()
        } else if (key == getString(R.string.key_audio_options_audioTranslation)) {
            val fragment = RecitationPickerFragment.newInstance(AudioTypeUtils.typeOf(Recitation.Kind.Translation))
            transaction.replace(R.id.fragmentHolder, fragment)
            transaction.addToBackStack(null)
            transaction.commit()
        } else if (key == getString(R.string.key_audio_options_audioTafsir)) {
            val fragment = RecitationPickerFragment.newInstance(AudioTypeUtils.typeOf(Recitation.Kind.Tafsir))
            transaction.replace(R.id.fragmentHolder, fragment)
            transaction.addToBackStack(null)
            transaction.commit()
        } else if (key == getString(R.string.key_audio_options_moreOptions)) {
            // Opens another instance of this fragment in "more" mode. That instance gets no
            // audioItems or pendingOption from here.
            val fragment = AudioOptionsFragment.newInstance(OptionsMode.More)

            transaction.replace(R.id.fragmentHolder, fragment)
            transaction.addToBackStack(null)

            transaction.commit()
        }

        // The superclass result is returned for every key, including the ones handled above.
        return super.onPreferenceTreeClick(preference)
    }
}
