/*
 * Receives the results of JavaScript run in the tafsir WebView and handles them according to the
 * action code its creator passes in. Codes 0, 3 and 4 read index and count from a JSON map and
 * update search navigation. Code 1 saves a highlighted passage as a tafsir bookmark. Code 2
 * deletes bookmarks with the returned tag id. Any other code, such as the 5 used for footnote
 * links, shows the returned text in a snackbar. JSON parsing and unescaping are done by the
 * activity.
 */
package app.quran.ui

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.graphics.text.LineBreaker
import android.os.Build
import android.os.Handler
import android.text.Layout
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.BookmarkNotifications
import app.audio.LocaleFormatter
import app.audio.dpToPxInt
import app.audio.ResourceFunctions as ResourceUtils
import app.log.Logger
import app.model.BookmarkTafsir
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.android.material.bottomappbar.BottomAppBar
import com.kaopiz.kprogresshud.AppUtils.styleDialogButtons
import net.cyteria.quran.App
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran.store.BookmarksTafsirLimitReachedException
import net.cyteria.quran.store.QuranDatabaseHolder as DatabaseHolder
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.ThemeMode2
import net.cyteria.quran.view.activity.TafsirActivity
import net.cyteria.quran_persian.R
import java.util.Date
import java.util.regex.Pattern

/**
 * One instance serves one evaluateJavascript call, so the action is fixed per request.
 */
class WebCallback(private val activity: TafsirActivity, private val action: Int) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        when (action) {
            0 -> {
                // Navigation changes only when both index and count parse as integers.
                val map = activity.parseJsonMap(value!!)
                val index = map?.get("index")?.toIntOrNull()
                val count = map?.get("count")?.toIntOrNull()

                if (index != null && count != null) {
                    activity.updateSearchNavigation(index, count)
                }
            }
            1 -> {
                val map = activity.parseJsonMap(value!!)
                val text = map?.get("text")
                val tagId = map?.get("tagId")
                // A bookmark is created only when the page returns both text and tagId. Its key
                // starts null, and the tafsir id and tag type come from the activity's current
                // tafsir.
                if (text != null && tagId != null) {
                    val createdAt = Date()
                    val currentTafsir = activity.tafsir
                    val idTafsir = currentTafsir.idTafsir
                    val location = currentTafsir.tagType
                    val tafsir = BookmarkTafsir(
                        key = null, text = text, tagId = tagId, date = createdAt, idTafsir = idTafsir, tagType = location)

                    // A successful add needs nothing more, because the page already shows the
                    // highlight.
                    try {
                        BookmarkStore.addTafsirBookmark(tafsir)
                    } catch (e: BookmarksTafsirLimitReachedException) {
                        val webView = activity.findViewById<View>(R.id.webView) as WebView
                        webView.evaluateJavascript("javascript:removeThisHighlight()", null)

                        val builder = MaterialAlertDialogBuilder(activity, R.style.AlertDialogTheme)

                        builder.setMessage(ResourceUtils
                                .getStringFormatted(R.string.Tafsir_Alert_BookmarksTafsirLimitReached))

                        builder.setPositiveButton(ResourceUtils.getStringFormatted(
                                R.string.Tafsir_Alert_OK), null)

                        val dialog = builder.create()
                        dialog.styleDialogButtons()
                    }
                }
            }
            2 -> {
                // The value is the unescaped tag id; an empty string deletes nothing.
                val text: String = activity.unescapeJson(value!!)
                if (text.isNotEmpty()) {
                    val currentTafsir = activity.tafsir
                    BookmarkStore.getTafsirBookmarksFor(currentTafsir).forEach {
                        if (it.tagId == text) {
                            // Bookmarks without a key are skipped, and every keyed bookmark with
                            // the tag is deleted.
                            if (it.key != null) {
                                try {
                                    // After each delete, the store's tafsir cache is flagged dirty
                                    // and a local broadcast carries idTafsir, tagId and text. A
                                    // failed delete is logged and the loop goes on to the next
                                    // bookmark.
                                    DatabaseHolder.UserDataDbHelper.writableDatabase.execSQL("DELETE FROM BookmarkTafsir WHERE id = ?",
                                            arrayOf(it.key))
                                    BookmarkStore.tafsirCacheDirty = true
                                    val intent = Intent(BookmarkNotifications.bookmarkTafsirDeleteNotification)
                                    intent.putExtra("idTafsir", it.idTafsir)
                                    intent.putExtra("tagId", it.tagId)
                                    intent.putExtra("text", it.text)
                                    LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent)
                                } catch (ex: Exception) {
                                    Logger.getInstance().log(ex.localizedMessage)
                                }
                            }
                        }
                    }
                }
            }
            3 -> {
                val map = activity.parseJsonMap(value!!)
                val index = map?.get("index")?.toIntOrNull()
                val count = map?.get("count")?.toIntOrNull()

                if (index != null && count != null) {
                    activity.updateSearchNavigation(index, count)
                }
            }
            4 -> {
                // Unlike codes 0 and 3, a null value is ignored here.
                if (value != null) {
                    val map = activity.parseJsonMap(value)
                    val index = map?.get("index")?.toIntOrNull()
                    val count = map?.get("count")?.toIntOrNull()

                    if (index != null && count != null) {
                        activity.updateSearchNavigation(index, count)
                    }
                }
            }
            else -> {
                // Footnote path: the previous footnote snackbar is dismissed first, and the new
                // one uses LENGTH_INDEFINITE so it stays until dismissed.
                var text = activity.unescapeJson(value!!)

                activity.snackbar?.dismiss()
                val pattern = Pattern.compile("(\\d+) (.*)")
                text = text.trim()
                // A number followed by a space gets a separator: "3 Note" becomes "3) Note" when
                // calendarMode is 3 and "3- Note" otherwise.
                text = pattern.matcher(text).replaceAll("$1" + (if (LocaleFormatter.calendarMode == 3) ")" else "-") + " $2")

                val snackbar = Snackbar.make(activity.findViewById<View>(R.id.webView) as WebView, text, Snackbar.LENGTH_INDEFINITE)
                val layout = snackbar.view as Snackbar.SnackbarLayout
                val color = ResourceUtils.resolveThemeColor(activity, R.attr.colorText)
                val colorResourceId = color
                // The message colour comes from the theme's colorText.
                val textView: TextView = (layout.getChildAt(0) as SnackbarContentLayout).messageView
                textView.setTextColor(colorResourceId)

                // In Night theme, the colour resolved for R.color.black overrides the message
                // colour.
                if (SettingsManager.Display.theme == ThemeMode2.Night) {
                    val color2 = ResourceUtils.resolveThemeColor(activity, R.color.black)
                    val colorResourceId1 = color2
                    val textView2: TextView = (layout.getChildAt(0) as SnackbarContentLayout).messageView
                    textView2.setTextColor(colorResourceId1)
                }

                // The background is cast to GradientDrawable and filled with the colour resolved
                // for R.color.white.
                val background = snackbar.view.background
                val color3 = ResourceUtils.resolveThemeColor(activity, R.color.white)
                (background as GradientDrawable).setColor(color3)

                // Handler() uses the calling thread's looper. The margin is applied 100 ms later,
                // after show() has already run.
                val handler = Handler()
                // The bottom margin is the bottom bar's height plus 16 dp, so the footnote sits above it.
                handler.postDelayed({
                    val params = snackbar.view.layoutParams as ViewGroup.MarginLayoutParams
                    params.bottomMargin = activity.findViewById<BottomAppBar>(R.id.bottomAppBar).height + activity.dpToPxInt(16)
                    snackbar.view.layoutParams = params
                }, 100)

                // The built-in message view stays invisible but keeps the text, 16 sp size, font,
                // 10-line limit and the inflated view's padding. It therefore reserves the height
                // the text needs while the inflated view displays that text.
                val snack = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
                snack.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                snack.visibility = View.INVISIBLE
                snack.maxLines = 10
                snack.typeface = LocaleFormatter.Fonts.loadRegularFont()

                // The snackbar_view layout is inflated with no parent, so the layout params come
                // from the addView call below.
                val inflater = activity.layoutInflater
                val view = inflater.inflate(R.layout.snackbar_view, null)

                val textViewSnackBar = view.findViewById<TextView>(R.id.textView)
                textViewSnackBar.typeface = LocaleFormatter.Fonts.loadRegularFont()
                textViewSnackBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                snack.setPadding(textViewSnackBar.paddingStart,textViewSnackBar.paddingTop, textViewSnackBar.paddingEnd, textViewSnackBar.paddingBottom)
                // Inter-word justification and full hyphenation are applied only on Android O and
                // newer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    snack.justificationMode = LineBreaker.JUSTIFICATION_MODE_INTER_WORD
                    snack.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_FULL
                }
                textViewSnackBar.text = text

                // Index 0 places the inflated view before the existing content layout.
                layout.addView(view, 0)
                snackbar.show()
                // Stored so the next footnote can dismiss this one.
                activity.snackbar = snackbar
            }
        }
    }
}
