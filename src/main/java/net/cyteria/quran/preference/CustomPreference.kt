/*
 * Base preference row that takes two flags from XML styling (divider indent and disclosure arrow)
 * and, on every bind, first resets shared view state (enabled, alpha, trailing title, badge, icon
 * size) before applying details chosen by the preference key. The key is compared with resolved
 * string resources to decide what the trailing title shows, whether the row is the checked option,
 * whether it is dimmed, or whether it is drawn as a language row through bindLanguageItem. The
 * selected field carries state from one bind to the next and decides the check mark at the end of
 * onBindViewHolder.
 */
package net.cyteria.quran.preference

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.audio.CalendarMode
import app.audio.LocaleFormatter
import app.audio.ResourceFunctions as ResourceUtils
import app.model.Language
import app.notification.PreferenceStyleable
import net.cyteria.quran.store.LanguageManager
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.TextStyle
import net.cyteria.quran.store.ThemeMode
import net.cyteria.quran_persian.R
import java.text.SimpleDateFormat
import java.util.Locale

open class CustomPreference : Preference {

    /**
     * Decides check-mark visibility; keys that never assign it keep the value from an earlier bind
     * or from outside code.
     */
    var selected = false
    /**
     * Read from attribute index 0; when true, the row's divider gets a 48dp start margin.
     */
    var indentDivider = false
    var showDisclosure = false

    /**
     * Indices 0 and 1 are positions in PreferenceStyleable.attrs, and both default to false;
     * recycle releases the TypedArray after reading.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        context.obtainStyledAttributes(
            attrs,
            PreferenceStyleable.attrs,
            defStyleAttr,
            0
        ).apply {
            indentDivider = getBoolean(0, false)
            showDisclosure = getBoolean(1, false)
            recycle()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Reads no attributes, so both flags stay false.
     */
    constructor(context: Context) : super(context)

    /**
     * Draws a row as a language choice. It is marked selected only when the language is the
     * current one, shows the name in its own script, and uses a larger 32dp icon with a 10dp end
     * margin.
     */
    fun bindLanguageItem(language: Language, holder: PreferenceViewHolder) {
        val leadingImageView: ImageView? = holder.itemView.findViewById(android.R.id.icon)
        val titleTextView: TextView? = holder.itemView.findViewById(android.R.id.title)

        selected = LanguageManager.currentLanguage == language

        titleTextView?.text = when (language) {
            Language.English -> "English"
            Language.Arabic -> "العربية"
            Language.Persian -> "فارسی"
        }

        // A direction() of 1 picks the regular font; any other value loads the font from path.
        if (language.direction() == 1) {
            titleTextView?.typeface = LocaleFormatter.Fonts.loadRegularFont()
        } else {
            titleTextView?.typeface = LocaleFormatter.Fonts.loadFontFromPath()
        }

        // Load language icon
        leadingImageView?.setImageResource(
            when (language) {
                Language.English -> 2131165532
                Language.Arabic -> 2131165473
                Language.Persian -> 2131165474
            }
        )

        // A null tint lets the language drawable keep its own colours.
        leadingImageView?.imageTintList = null
        leadingImageView?.visibility = View.VISIBLE

        // Adjust layout params
        val lp = leadingImageView?.layoutParams
        // Only RelativeLayout params are resized; with any other parent the icon keeps its current
        // size.
        val layoutParams = if (lp is RelativeLayout.LayoutParams) lp else null

        layoutParams?.apply {
            width = ResourceUtils.dpToPxInt(context, 32)
            height = ResourceUtils.dpToPxInt(context, 32)
            marginEnd = ResourceUtils.dpToPxInt(context, 10)
        }?.also { leadingImageView?.layoutParams = it }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {

        holder.itemView.findViewById<TextView>(android.R.id.title)?.let { textView ->
            textView.typeface = LocaleFormatter.Fonts.loadFontFromPath()
        }

        // Holders are recycled, and the notification branches below may disable and dim the row,
        // so the enabled state and alpha are reset first; alpha then follows the preference's
        // isEnabled (1 or 0.3).
        holder.itemView.isEnabled = true
        holder.itemView.findViewById<View>(R.id.containerView)?.alpha = 1f
        holder.itemView.findViewById<View>(R.id.containerView)?.alpha = if (isEnabled) 1f else 0.3f

        super.onBindViewHolder(holder)
        // Turns off the list's divider decoration below this row; the row's own dividerView is
        // used instead.
        holder.isDividerAllowedBelow = false

        // update divider indents
        holder.findViewById(R.id.dividerView)?.let { view ->
            val layoutParams = view.layoutParams as LinearLayout.LayoutParams
            layoutParams.marginStart = ResourceUtils.dpToPxInt(context, if (indentDivider) 48 else 0)
            view.layoutParams = layoutParams
        }

        holder.itemView.findViewById<ImageView>(R.id.disclosureIndicatorView)?.let { view ->
            view.visibility = if (showDisclosure) View.VISIBLE else View.GONE
        }

        val checkMarkView = holder.itemView.findViewById<ImageView>(R.id.checkMarkView)
        val itemTitleTextView = holder.itemView.findViewById<TextView>(R.id.itemTitleTextView)

        // Cleared so a recycled view does not show another key's value; only the branches below
        // fill it in.
        itemTitleTextView?.text = ""
        val badgeView = holder.itemView.findViewById<TextView>(R.id.badgeView)
        badgeView?.visibility = View.GONE

        // Adjust layout params
        val imageView = holder.itemView.findViewById<ImageView>(android.R.id.icon)
        val lp = imageView?.layoutParams
        val layoutParams = if (lp is RelativeLayout.LayoutParams) lp else null
        // Default icon size is 24dp with a 16dp end margin; language rows run bindLanguageItem
        // later, so its 32dp/10dp values win.
        layoutParams?.apply {
            width = ResourceUtils.dpToPxInt(context, 24)
            height = ResourceUtils.dpToPxInt(context, 24)
            marginEnd = ResourceUtils.dpToPxInt(context, 16)
        }?.also { imageView.layoutParams = it }


        // Update preference details
        val preferenceKey = key
        // Branch conditions are resolved strings checked in order, and the first match wins; a key
        // with no match leaves the title empty and selected unchanged. Audio branches accept two
        // keys, so the same row type serves both screens.
        when (preferenceKey) {

            ResourceUtils.getStringFormatted(R.string.key_preference_audioRecitation), ResourceUtils.getStringFormatted(R.string.key_audio_options_recitation) -> {
                itemTitleTextView?.text = SettingsManager.Player.currentRecitation.displayTitle
            }
            ResourceUtils.getStringFormatted(R.string.key_preference_audioTranslation), ResourceUtils.getStringFormatted(R.string.key_audio_options_audioTranslation) -> {
                itemTitleTextView?.text = SettingsManager.Player.currentRecitationTranslation.displayTitle
            }
            ResourceUtils.getStringFormatted(R.string.key_preference_audioTafsir), ResourceUtils.getStringFormatted(R.string.key_audio_options_audioTafsir) -> {
                itemTitleTextView?.text = SettingsManager.Player.currentRecitationTafsir.displayTitle
            }

            ResourceUtils.getStringFormatted(R.string.key_preference_baseTheme), ResourceUtils.getStringFormatted(R.string.key_preference_baseTheme) -> {
                itemTitleTextView?.text = when(SettingsManager.Display.getBaseTheme()) {
                    ThemeMode.System -> ResourceUtils.getStringFormatted(R.string.Settings_Display_Theme_ThemeType_Short_System)
                    ThemeMode.Light -> ResourceUtils.getStringFormatted(R.string.Settings_Display_Theme_ThemeType_Short_Light)
                    ThemeMode.Dark -> ResourceUtils.getStringFormatted(R.string.Settings_Display_Theme_ThemeType_Short_Dark)
                }
            }
            // Each theme option sets selected true only when it matches the current theme, so just
            // the matching option shows a check mark.
            ResourceUtils.getStringFormatted(R.string.key_preference_baseTheme_system) -> {
                selected = (SettingsManager.Display.getBaseTheme() == ThemeMode.System)
            }
            ResourceUtils.getStringFormatted(R.string.key_preference_baseTheme_light) -> {
                selected = (SettingsManager.Display.getBaseTheme() == ThemeMode.Light)
            }
            ResourceUtils.getStringFormatted(R.string.key_preference_baseTheme_dark) -> {
                selected = (SettingsManager.Display.getBaseTheme() == ThemeMode.Dark)
            }


            // The two mushaf options work the same way, comparing against the current TextStyle.
            ResourceUtils.getStringFormatted(R.string.key_preference_mushafFarsi) -> {
                selected = (SettingsManager.Mushaf.getCurrent() == TextStyle.Farsi)
            }
            ResourceUtils.getStringFormatted(R.string.key_preference_mushafClean) -> {
                selected = (SettingsManager.Mushaf.getCurrent() == TextStyle.Clean)
            }

            ResourceUtils.getStringFormatted(R.string.key_preference_notificationDailyAyahTime) -> {
                // "hh:mm a" is a 12-hour clock with a marker, e.g. 21:05 is shown as "09:05 PM"
                // (the marker text follows the default locale).
                val format = SimpleDateFormat("hh:mm a", Locale.getDefault())

                val time = SettingsManager.Notification.getTodayTime()
                itemTitleTextView?.text = format.format(time.toDate)

                // When isToday() is false the row is disabled and dimmed to 0.3, overriding the
                // reset at the top.
                val isAvailable = SettingsManager.Notification.isToday()
                holder.itemView.isEnabled = isAvailable
                holder.itemView.findViewById<View>(R.id.containerView)?.alpha = if (isAvailable) 1f else 0.3f
            }
            ResourceUtils.getStringFormatted(R.string.key_preference_dailyReminderTime) -> {
                val format = SimpleDateFormat("hh:mm a", Locale.getDefault())

                val time = SettingsManager.Notification.getDailyReminderTime()
                itemTitleTextView?.text = format.format(time.toDate)

                // Same dim-and-disable rule, driven by whether the daily reminder is on.
                val isAvailable = SettingsManager.Notification.isDailyReminder()
                holder.itemView.isEnabled = isAvailable
                holder.itemView.findViewById<View>(R.id.containerView)?.alpha = if (isAvailable) 1f else 0.3f
            }

            ResourceUtils.getStringFormatted(R.string.key_preference_language1) -> {
                // The languages offered depend on CalendarMode: Arabic gives [Arabic, English],
                // Persian gives [Persian, English], and English gives [English]; the first row
                // binds index 0.
                val languages = when(CalendarMode.current) {
                    CalendarMode.Arabic -> listOf(Language.Arabic, Language.English)
                    CalendarMode.Persian -> listOf(Language.Persian, Language.English)
                    CalendarMode.English -> listOf(Language.English)
                }

                languages.getOrNull(0)?.also { bindLanguageItem(it, holder) } ?: return
            }

            ResourceUtils.getStringFormatted(R.string.key_preference_language2) -> {

                val languages = when(CalendarMode.current) {
                    CalendarMode.Arabic -> listOf(Language.Arabic, Language.English)
                    CalendarMode.Persian -> listOf(Language.Persian, Language.English)
                    CalendarMode.English -> listOf(Language.English)
                }

                // In English mode the list has one item, so index 1 is null and the method returns
                // early, skipping the check-mark update at the end.
                languages.getOrNull(1)?.also { bindLanguageItem(it, holder) } ?: return
            }

            ResourceUtils.getStringFormatted(R.string.key_preference_moreApps) -> {
                // The badge is shown while isMoreAppsShown() returns false.
                val isShown = SettingsManager.General.isMoreAppsShown()
                if (!isShown) {
                    badgeView?.visibility = View.VISIBLE
                }
            }

            ResourceUtils.getStringFormatted(R.string.key_preference_aboutReadingQuran) -> {
                // The badge is shown while a review request is pending.
                if (SettingsManager.General.shouldShowReviewRequest) {
                    badgeView?.visibility = View.VISIBLE
                }
            }
        }

        // Show the check mark only for the selected item
        checkMarkView?.visibility = if (selected) View.VISIBLE else View.GONE
    }

}
