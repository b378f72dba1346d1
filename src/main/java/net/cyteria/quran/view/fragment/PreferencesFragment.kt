/*
 * Shows the app's settings list built from an XML preference resource and removes rows that don't
 * apply to the current flavor or that offer fewer than two choices. Each tap is routed through
 * onPreferenceTreeClick to pickers, toggles, time dialogs, backup export and import, and share,
 * store or email intents. A local broadcast receiver registered in onCreateView listens for
 * language and theme changes and relaunches the host activity. Before relaunching, it saves the
 * list's scroll position in the companion's savedLayoutState, which onViewStateRestored applies
 * once and then clears. A backup restore starts either from the file chooser result (request code
 * 2) or from a URI in the host activity's intent, and both go through importBackup, which asks for
 * confirmation before the restore runs in the background.
 */
package net.cyteria.quran.view.fragment

import android.app.Activity
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.telephony.TelephonyManager
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.core.view.drawToBitmap
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.kaopiz.kprogresshud.KProgressHUD
import com.kaopiz.kprogresshud.AppUtils
import app.audio.AppConfig
import app.audio.BackupDirs
import app.audio.AudioFiles
import app.audio.CalendarMode as Flavor
import common.BackupSupport
import app.audio.LanguageNotifications
import app.audio.SettingsNotifications
import app.audio.dpToPx
import app.audio.getStringFormatted as getResourceString
import app.audio.resolveThemeColor
import app.audio.stringCache
import app.ui.TimePickerChangeListener
import app.ui.TimePickerShowListener
import app.model.AnalyticsEvent
import app.model.Language
import net.lingala.zip4j.ZipFile
import org.jetbrains.anko.doAsync
import android.net.Uri.encode as escape
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.cyteria.quran.App
import net.cyteria.quran.store.BackupImporter
import net.cyteria.quran.store.LanguageManager
import net.cyteria.quran.store.QuranDatabaseHolder
import net.cyteria.quran.store.RecitationStore
import net.cyteria.quran.store.ReminderNotifier
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.TextStyle
import net.cyteria.quran.store.ThemeMode2
import net.cyteria.quran.view.activity.AppBarActivity
import net.cyteria.quran.view.activity.ChangeThemeActivity
import net.cyteria.quran.view.activity.TafsirActivity
import net.cyteria.quran_persian.R

/**
 * Forwards to the Context extension with an explicit context; used only for the night-theme
 * divider height in onActivityCreated.
 */
private fun dpToPx(context: Context, dp: Float) = context.dpToPx(dp)

/**
 * Preferences here are stored in the "SettingsManager" shared-preferences file, and taps are
 * handled directly in onPreferenceTreeClick. Handlers that change stored state call
 * notifyDataSetChanged so that rows showing that state are redrawn.
 */
class PreferencesFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    // One receiver instance serves both notification actions: it is registered twice with separate
    // filters, and the single unregister in onDestroy removes both registrations, because
    // LocalBroadcastManager drops every filter of a receiver at once.
    private val changeReceiver = ChangeReceiver()
    private inner class ChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // On a language change, the scroll position is saved into the companion field so it
            // outlives this instance, then the activity is finished and relaunched so every string
            // is loaded again in the new language.
            if (intent.action == LanguageNotifications.languageChangeNotification) {
                val lm = listView.layoutManager as? LinearLayoutManager
                savedLayoutState = lm?.onSaveInstanceState()
                // The intent is read before finish so the relaunch gets the same extras, and
                // RESULT_OK goes back to whichever screen started this activity for a result.
                val intent = activity?.intent
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
                activity?.startActivity(intent)
            } else if (intent.action == SettingsNotifications.themeChangedNotification) {
                // A theme change is acted on only when the foreground activity is an
                // AppBarActivity showing the theme picker; otherwise the broadcast does nothing
                // here.
                val currentActivity = App.currentActivity
                if (currentActivity is AppBarActivity) {
                    val appBarActivity = currentActivity as AppBarActivity
                    if (appBarActivity.viewType === AppBarActivity.ViewType.ThemePicker) {
                        val lm = listView.layoutManager as? LinearLayoutManager
                        savedLayoutState = lm?.onSaveInstanceState()
                        val intent = activity?.intent
                        // The picker's last frame stays on screen while the screens redraw.
                        App.cachedBitmap = appBarActivity.window.decorView.drawToBitmap()
                        // Stores the picker's requested orientation next to the cached bitmap, so
                        // both are available to the screen started below.
                        App.cachedVersion = appBarActivity.requestedOrientation
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                        activity?.startActivity(intent)
                        // The settings activity is relaunched first and ChangeThemeActivity is
                        // started on top of it; overridePendingTransition(0, 0) turns off the
                        // animation for that last transition.
                        activity?.startActivity(Intent(activity, ChangeThemeActivity::class.java))
                        activity?.overridePendingTransition(0, 0)
                    }
                }
            }
        }
    }


    /**
     * Called when an activity returns with a result.
     *
     * @param requestCode The request code of the activity
     * @param resultCode The result code of the activity
     * @param data The result data of the activity
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Canceled or failed results are ignored, so backing out of a picker or chooser changes
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            // request code 2: a backup file was picked
            if (requestCode == 2) {
                // A missing intent or a null URI skips the import silently, and no dialog appears.
                if (data != null) {
                    val uri = data.data
                    if (uri != null) {
                        importBackup(uri)
                    }
                }

                data?.data = null
            } else {
                // Any other OK result, such as request code 1 from the recitation, translation,
                // tafsir and theme pickers, only redraws the rows so their summaries reflect the
                // new choice.
                val adapter = listView.adapter
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // The base class creates the list's root view; it gets the theme's background color, and
        // the !! throws only if super returns null.
        v!!.setBackgroundColor(resolveThemeColor(v.context, R.attr.colorBackground))

        // Registering with the application-wide manager means a notification broadcast from
        // anywhere in the process reaches this fragment while it is registered.
        val localBroadcastManager = LocalBroadcastManager.getInstance(App.appContext)
        localBroadcastManager.registerReceiver(
                changeReceiver,
                IntentFilter(LanguageNotifications.languageChangeNotification))
        val lbm1 = LocalBroadcastManager.getInstance(App.appContext)
        lbm1.registerReceiver(changeReceiver, IntentFilter(SettingsNotifications.themeChangedNotification))

        return v
    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            // Any exception from unregistering is swallowed, so fragment teardown cannot crash
            // here.
            LocalBroadcastManager.getInstance(App.appContext).unregisterReceiver(changeReceiver)
        } catch (ignored: Exception) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Applies the scroll position saved by the receiver before the relaunch. Clearing it
        // afterwards makes the restore one-shot, and a null state is not a LinearLayoutManager
        // SavedState, so it is ignored.
        val lm = listView.layoutManager as? LinearLayoutManager
        lm?.onRestoreInstanceState(savedLayoutState)
        savedLayoutState = null

    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        // The switches read and write the settings' own file.
        preferenceManager.sharedPreferencesName = "SettingsManager"
        // The file name is set before inflating so that the inflated preferences read from and
        // write to that file.
        addPreferencesFromResource(R.xml.app_prefs)

        val preferenceScreen = preferenceScreen

        // The tafsir "about" row exists only in the English flavor; the click branch for it can be
        // reached only there.
        if (Flavor.current !== Flavor.English) {
            preferenceScreen.removePreferenceRecursively(getString(R.string.key_preference_aboutTafsir))
        }

        // Arabic and Persian get two languages and English gets one. With one language the whole
        // language header is removed, so the language1/language2 taps, which use indices 0 and 1,
        // only occur with two entries.
        val langs = when (Flavor.current) {
            Flavor.Arabic -> listOf(Language.Arabic, Language.English)
            Flavor.Persian -> listOf(Language.Persian, Language.English)
            Flavor.English -> listOf(Language.English)
        }
        if (langs.size < 2) {
            preferenceScreen.removePreferenceRecursively(getString(R.string.key_preference_header_language))
        }

        // The mushaf style header and its rows are kept only in the Persian flavor.
        if (Flavor.current !== Flavor.Persian) {
            preferenceScreen.removePreferenceRecursively(getString(R.string.key_preference_header_mushaf))
        }

        // A picker with nothing to choose is hidden: a size of 0 or 1 removes the row, and a size
        // of 2 or more keeps it; audio tafsirs below follow the same rule.
        if (RecitationStore.audioTranslations.size < 2) {
            preferenceScreen.removePreferenceRecursively(getString(R.string.key_preference_audioTranslation))
        }

        if (RecitationStore.audioTafsirs.size < 2) {
            preferenceScreen.removePreferenceRecursively(getString(R.string.key_preference_audioTafsir))
        }
    }

    fun importBackup(uri: Uri) {
        // copyToCache copies the URI's content into a local file; a null result ends the import
        // with no dialog and no message.
        val file = BackupImporter.copyToCache(uri, requireActivity())
        if (file != null) {
            // The restore runs only after the user confirms. The HUD can't be dismissed by the
            // user and dims the screen by half, and RestoreBackupAction is given the file, this
            // fragment and the HUD. Choosing cancel does nothing.
            showRestoreBackupAlert({
                val progressHud = KProgressHUD(activity)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setDimAmount(0.5f)
                        .show()
                doAsync(task = RestoreBackupAction(file, this, progressHud))
            }, {})
        }
    }

    // Builds a two-button confirmation whose buttons call onRestore or onCancel. Touching outside
    // the dialog does not dismiss it, so the user must pick a button.
    fun showRestoreBackupAlert(onRestore: () -> Unit, onCancel: () -> Unit) {
        val builder = MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme_NegativePreferred)
        builder.setTitle(getResourceString(R.string.Main_Alert_RestoreBackup_Title))
        builder.setMessage(getResourceString(R.string.Main_Alert_RestoreBackup_Message))
        builder.setPositiveButton(getResourceString(R.string.Main_Alert_RestoreBackup_Restore)) { _, _ -> onRestore() }
        builder.setNegativeButton(getResourceString(R.string.Main_Alert_RestoreBackup_Cancel)) { _, _ -> onCancel() }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        with(AppUtils) { dialog.styleDialogButtons() }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Every picker screen below is started with request code 1, so on return onActivityResult
        // takes its redraw branch rather than the restore branch (code 2).
        val requestRecitation = 1
        // The picker branches open AppBarActivity with a Parcelable ViewType under "viewType",
        // which selects the screen, and slide the new screen in forward.
        if (preference.key == getString(R.string.key_preference_audioRecitation)) {
            val intent = Intent(activity, AppBarActivity::class.java)
            intent.putExtra(
                    "viewType",
                    AppBarActivity.ViewType.QuranRecitationPicker as Parcelable
            )
            startActivityForResult(intent, requestRecitation)
            activity?.let { with(AppUtils) { it.slideInForward() } }
        } else if (preference.key == getString(R.string.key_preference_audioTranslation)) {
            val intent = Intent(activity, AppBarActivity::class.java)
            intent.putExtra(
                    "viewType",
                    AppBarActivity.ViewType.TranslationRecitationPicker as Parcelable
            )
            startActivityForResult(intent, requestRecitation)
            activity?.let { with(AppUtils) { it.slideInForward() } }
        } else if (preference.key == getString(R.string.key_preference_audioTranslation)) {
            val intent = Intent(activity, AppBarActivity::class.java)
            intent.putExtra(
                    "viewType",
                    AppBarActivity.ViewType.TranslationRecitationPicker as Parcelable
            )
            startActivityForResult(intent, requestRecitation)
            activity?.let { with(AppUtils) { it.slideInForward() } }
        } else if (preference.key == getString(R.string.key_preference_audioTafsir)) {
            val intent = Intent(activity, AppBarActivity::class.java)
            intent.putExtra(
                    "viewType",
                    AppBarActivity.ViewType.AudioTafsirPicker as Parcelable
            )
            startActivityForResult(intent, requestRecitation)
            activity?.let { with(AppUtils) { it.slideInForward() } }
        } else if (preference.key == getString(R.string.key_preference_baseTheme)) {
            val intent = Intent(activity, AppBarActivity::class.java)
            intent.putExtra("viewType", AppBarActivity.ViewType.ThemePicker as Parcelable)
            startActivityForResult(intent, requestRecitation)
            activity?.let { with(AppUtils) { it.slideInForward() } }
        } else if (preference.key == getString(R.string.key_preference_mushafFarsi)) {
            // Stores the chosen mushaf text style and redraws so the mushaf rows reflect the
            // stored value; the Clean branch below works the same way.
            SettingsManager.Mushaf.setCurrent(TextStyle.Farsi)
            val adapter = listView.adapter
            adapter?.notifyDataSetChanged()
        } else if (preference.key == getString(R.string.key_preference_mushafClean)) {
            SettingsManager.Mushaf.setCurrent(TextStyle.Clean)
            val adapter = listView.adapter
            adapter?.notifyDataSetChanged()
        } else if (preference.key == getString(R.string.key_preference_language1)) {
            // getOrNull passes null to setLanguage instead of throwing when the list has fewer
            // entries than the index.
            LanguageManager.setLanguage(LanguageManager.availableLanguages().getOrNull(0))
        } else if (preference.key == getString(R.string.key_preference_language2)) {
            LanguageManager.setLanguage(LanguageManager.availableLanguages().getOrNull(1))
        } else {
            if (preference.key == getString(R.string.key_preference_notificationDailyAyah)) {
                // TwoStatePreference flips its checked state in onClick before the tree-click
                // callback runs, so isChecked is already the new value. The setting is stored and
                // then all reminders are rescheduled with it.
                SettingsManager.Notification.setToday((preference as TwoStatePreference).isChecked)
                val adapter = listView.adapter
                adapter?.notifyDataSetChanged()
                // reschedule reminders
                ReminderNotifier.ReminderScheduler.rescheduleAll()
            } else if (preference.key == getString(R.string.key_preference_notificationDailyAyahTime)) {
                // Opens a time picker that starts at the stored time and follows the device's
                // 12/24-hour setting. The listener gets this fragment and index 0 for the daily
                // ayah time (the reminder branch passes 1), and the dialog's decor view is made
                // fully transparent right after show.
                val is24HourView = DateFormat.is24HourFormat(context)

                // load current time
                val notificationTime = SettingsManager.Notification.getTodayTime()

                val timePicker =
                        TimePickerDialog(activity, R.style.DialogTheme, TimePickerChangeListener(this, 0), notificationTime.hour, notificationTime.minute, is24HourView)
                timePicker.setTitle(getResourceString(R.string.Settings_Notification_DailyAyah_TimePicker_Title))
                timePicker.setOnShowListener(TimePickerShowListener(timePicker))
                timePicker.show()
                val window = timePicker.window
                window?.decorView?.alpha = 0f
            } else if (preference.key == getString(R.string.key_preference_dailyReminderTime)) {
                val is24HourView = DateFormat.is24HourFormat(context)

                // load current time
                val notificationTime = SettingsManager.Notification.getDailyReminderTime()

                val timePicker =
                        TimePickerDialog(activity, R.style.DialogTheme, TimePickerChangeListener(this, 1), notificationTime.hour, notificationTime.minute, is24HourView)
                timePicker.setTitle(getResourceString(R.string.Settings_Notification_DailyReminder_TimePicker_Title))
                timePicker.setOnShowListener(TimePickerShowListener(timePicker))
                timePicker.show()
                val window = timePicker.window
                window?.decorView?.alpha = 0f
            } else if (preference.key == getString(R.string.key_preference_dailyReminder)) {
                // Same pattern as the daily-ayah toggle: store the new checked value, redraw, then
                // reschedule every reminder.
                SettingsManager.Notification.setDailyReminder((preference as TwoStatePreference).isChecked)
                val adapter = listView.adapter
                adapter?.notifyDataSetChanged()
                // reschedule reminders
                ReminderNotifier.ReminderScheduler.rescheduleAll()
            } else if (preference.key == getString(R.string.key_preference_createBackup)) {
                // Export steps: close the user database helper, copy UserData.db into the backup
                // dir, zip the copy, delete the loose copy, then share the zip.
                BackupSupport.prepare()

                val lastSave = Date()


                val dbPath = App.appContext.getDatabasePath("UserData.db")
                var result: File? = null
                val dir = BackupDirs.getBackupDir()
                val flavorName = when (Flavor.current) {
                    Flavor.Arabic -> "Arabic"
                    Flavor.Persian -> "Persian"
                    Flavor.English -> "English"
                }
                // The name is "Quran <flavor> Backup <yyyy-MM-dd HH-mm>.<qualityPrefix>".
                // Locale.US keeps the digits ASCII on any device locale, and hyphens stand in for
                // the time's colons.
                val zipName = "Quran " + flavorName + " Backup " + SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US).format(lastSave) + "." + AudioFiles.qualityPrefix
                val zipFile = File(dir, zipName)
                val dbExport = File(dir, "UserData.db")
                dir.mkdirs()
                // A leftover copy from an earlier export is removed first; copyTo with overwrite
                // true would replace it anyway.
                dbExport.delete()

                // The database helper is closed before copying so the file is copied while no open
                // connection is writing to it.
                QuranDatabaseHolder.UserDataDbHelper.close()
                dbPath.copyTo(dbExport, true)
                try {

                    ZipFile(zipFile).addFiles(listOf(dbExport))
                    dbExport.delete()
                    result = zipFile
                } catch (ignored: IOException) {
                    dbExport.delete()
                }

                if (result != null) {
                    // The authority must match the FileProvider declared for the app. The read
                    // grant lets the receiving app open the content URI, and the MIME type is
                    // taken from the content resolver.
                    val uri = FileProvider.getUriForFile(
                            requireActivity().baseContext,
                            "net.cyteria.quran_persian.fileprovider",
                            result
                    )
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(uri, requireContext().contentResolver.getType(uri));
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    startActivity(Intent.createChooser(intent, "Choose an app"))
                }
            } else if (preference.key == getString(R.string.key_preference_restoreBackup)) {
                BackupSupport.prepare()

                // The GET_CONTENT chooser is started with request code 2, which onActivityResult
                // sends to importBackup; EXTRA_MIME_TYPES offers octet-stream and zip files.
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.setType("*/bqp")
                intent.putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("application/octet-stream", "application/zip")
                )
                val chooser = Intent.createChooser(intent, "Choose a file")
                startActivityForResult(chooser, 2)
            } else if (preference.key == getString(R.string.key_preference_help)) {
                val intent = Intent(activity, AppBarActivity::class.java)
                intent.putExtra(
                        "viewType",
                        AppBarActivity.ViewType.Walkthrough as Parcelable
                )
                // Opens the walkthrough screen with type 2, without the slide-forward animation
                // used by the other screens.
                intent.putExtra("WALKTHROUGH_TYPE", 2)
                startActivity(intent)
            } else if (preference.key == getString(R.string.key_preference_aboutMushaf)) {
                val intent = Intent(activity, AppBarActivity::class.java)
                intent.putExtra(
                        "viewType",
                        AppBarActivity.ViewType.AboutMushaf as Parcelable
                )
                startActivity(intent)
                activity?.let { with(AppUtils) { it.slideInForward() } }
            } else if (preference.key == getString(R.string.key_preference_aboutReadingQuran)) {
                // The shown flag is set before the screen opens and the list is redrawn, so rows
                // that depend on the flag update at once.
                SettingsManager.General.aboutReadingQuranAlertShown = true
                val adapter = listView.adapter
                adapter?.notifyDataSetChanged()
                val intent = Intent(activity, AppBarActivity::class.java)
                intent.putExtra(
                        "viewType",
                        AppBarActivity.ViewType.AboutReadingQuran as Parcelable
                )
                startActivity(intent)
                activity?.let { with(AppUtils) { it.slideInForward() } }
            } else if (preference.key == getString(R.string.key_preference_moreApps)) {
                // Logs the analytics event and then opens the store page. The cast to Activity
                // throws if the fragment is detached, and the flag is set and rows redrawn only
                // after startActivity returns.
                stringCache.logEvent(AnalyticsEvent.ShowMoreApps())
                val hostActivity = activity as Activity
                hostActivity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
                    )
                )
                SettingsManager.General.moreAppsShown = true
                val adapter = listView.adapter
                adapter?.notifyDataSetChanged()
            } else if (preference.key == getString(R.string.key_preference_share)) {
                // Builds the share text. If Settings_ShareText is empty, no blank-line separator
                // is added, so the text starts with the short app name. Otherwise it is
                // "phrase\n\nshortName\nlongName\n\n" followed by the base URL.
                var sharePhrase = getResourceString(R.string.Settings_ShareText)
                sharePhrase += if (sharePhrase.isEmpty()) "" else "\n\n"
                val sharePhrase2 = getResourceString(R.string.AppNameShort) + "\n" +
                        getResourceString(R.string.AppNameLongShareApp) + "\n\n"
                val shareMsg =
                    sharePhrase + sharePhrase2 + AppConfig.baseUrl
                val i = Intent(Intent.ACTION_SEND)
                i.type = "text/plain"
                i.putExtra(
                    Intent.EXTRA_SUBJECT,
                    getResourceString(R.string.AppNameShort)
                )
                i.putExtra(Intent.EXTRA_TEXT, shareMsg)
                startActivity(Intent.createChooser(i, ""))
            } else if (preference.key == getString(R.string.key_preference_rate)) {
                val hostActivity = activity as Activity
                // Tries the market: scheme first. If no app handles it, startActivity throws
                // ActivityNotFoundException and the web store page for this package name is opened
                // instead.
                val uri = Uri.parse("market://details?id=net.cyteria.quran_persian")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                try {
                    hostActivity.startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                   hostActivity.startActivity(
                       Intent(
                           Intent.ACTION_VIEW,
                           Uri.parse("http://play.google.com/store/apps/details?id=" + App.appContext.packageName)
                       )
                   )
                }
            } else if (preference.key == getString(R.string.key_preference_contact)) {
                val tmgr =
                    App.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                val manu: String = Build.MANUFACTURER
                val model: String = Build.MODEL

                val mailto =
                        "mailto:info@company.example?bcc=contact@support.example"
                // The ACTION_SENDTO mailto selector limits the chooser to email apps, while the
                // ACTION_SEND intent carries the recipients, subject and body.
                val selectorIntent = Intent(Intent.ACTION_SENDTO)
                selectorIntent.data = Uri.parse(mailto)
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    arrayOf("info@company.example")
                )
                emailIntent.putExtra(
                    Intent.EXTRA_BCC, arrayOf("contact@support.example")
                )
                val appName = when (Flavor.current) {
                    Flavor.Arabic -> "\u0627\u0644\u0642\u0631\u0622\u0646 \u0627\u0644\u0647\u0627\u062f\u064a"
                    Flavor.Persian -> "\u0642\u0631\u0622\u0646 \u0647\u0627\u062f\u06cc"
                    Flavor.English -> "Quran Hadi"
                }
                // The subject is the flavor's app name, a space, 16.0 printed as "16.0", a U+200E
                // left-to-right mark and ".a"; the mark keeps the Latin suffix in left-to-right
                // order next to right-to-left text.
                emailIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    appName + " " + 16.0 + "\u200E" + ".a"
                )
                // The body holds the device maker, model and Android release, URI-encoded, with
                // spaces in maker or model replaced by underscores, so "Model A1" becomes
                // "Model_A1". The line is wrapped in blank CRLF lines for the user to type around.
                emailIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "\r\n\r\n" + (if (manu != null && manu.contains(" ")) escape(manu.replace(" ", "_")) else escape(manu)) + " " + (if (model != null && model.contains(" ")) escape(
                        model.replace(
                            " ",
                            "_"
                        )
                    ) else escape(model)) + " - Android " + escape(Build.VERSION.RELEASE) + "\r\n\r\n"
                )
                emailIntent.selector = selectorIntent
                // If the chooser can't be started, the website's contact section is opened in a
                // browser instead.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send email"))
                } catch (e: Exception) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(AppConfig.baseUrl + "#contact")
                        )
                    )
                }
            } else if (preference.key == getString(R.string.key_preference_aboutTafsir)) {
                // Opens TafsirActivity rather than AppBarActivity and passes that activity's own
                // ViewType.
                val intent = Intent(activity, TafsirActivity::class.java)
                intent.putExtra(
                        "viewType",
                        TafsirActivity.ViewType.About as Parcelable
                )
                startActivity(intent)
            } else if (preference.key == getString(R.string.key_preference_credits)) {
                // Credits, download prompt and download manager open AppBarActivity screens, each
                // with the slide-forward animation.
                val intent = Intent(activity, AppBarActivity::class.java)
                intent.putExtra(
                        "viewType",
                        AppBarActivity.ViewType.Credits as Parcelable
                )
                startActivity(intent)
                activity?.let { with(AppUtils) { it.slideInForward() } }
            } else if (preference.key == getString(R.string.key_preference_downloadPrompt)) {
                val intent = Intent(activity, AppBarActivity::class.java)
                intent.putExtra(
                        "viewType",
                        AppBarActivity.ViewType.DownloadPrompt as Parcelable
                )
                startActivity(intent)
                activity?.let { with(AppUtils) { it.slideInForward() } }
            } else if (preference.key == getString(R.string.key_preference_downloadManager)) {
                val intent = Intent(activity, AppBarActivity::class.java)
                intent.putExtra(
                        "viewType",
                        AppBarActivity.ViewType.RecitationList as Parcelable
                )
                startActivity(intent)
                activity?.let { with(AppUtils) { it.slideInForward() } }
            }
        }
        // Every tap, handled above or not, still reaches the base class, and its return value is
        // passed on.
        return super.onPreferenceTreeClick(preference)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // In the night theme the list dividers are drawn in the theme's dark gray, 1.5 dp tall,
        // converted to whole pixels by truncation.
        if (SettingsManager.Display.getTheme() === ThemeMode2.Night) {
            val color = resolveThemeColor(requireContext(), R.attr.colorDarkGray)
            val height = dpToPx(requireContext(), 1.5f).toInt()
            setDivider(ColorDrawable(color))
            setDividerHeight(height)
        }

        // a backup file opened with the app is imported right away
        val intent = this.activity?.intent
        if (intent != null) {
            val data = intent.data

            if (data != null) {
                importBackup(data)
                // Clearing the data stops the same file from being imported again when this method
                // runs for the same intent, such as after the receiver relaunches the activity
                // with activity.intent.
                activity?.intent?.data = null
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    companion object {
        /**
         * Kept in the companion so it survives the finish and relaunch of the fragment instance.
         * It is shared by every instance, written by the receiver before a relaunch and consumed
         * once in onViewStateRestored.
         */
        var savedLayoutState: Parcelable? = null
    }

}
