package app.audio

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.preference.Preference
import app.model.Favourite
import app.quran.Juz
import app.ui.GoToPageDialog
import app.ui.JuzHizbHeaderItem
import app.ui.JuzItem
import app.ui.SurahAdapter
import net.cyteria.quran.store.BookmarkStore
import net.cyteria.quran_persian.R
import java.util.Date
import app.ui.PolicyFragment
import net.cyteria.quran.view.fragment.RecitationListFragment

/**
 * One click listener for several screens' buttons, chosen by the constructor that built it.
 * Go-to-page dialog: its Go button submits the typed page.
 * About row in the settings: the app icon opens the app's web site.
 * Surah row of the index: the star adds the surah to the favourite surahs or takes it out.
 * Juz header of the index's surah or hizb list: returns the juz to the reader, as a juz row does.
 * Policy screen: its button closes the screen the way the back key does.
 * Initial download list: its start button asks to download the selected recitations.
 * Recitation row: its button plays the recitation's sample, or stops it while it plays.
 */
class AboutIconClickListener private constructor(private val kind: Int, private val owner: Any) : View.OnClickListener {

    constructor(dialog: GoToPageDialog) : this(0, dialog)
    constructor(preference: Preference) : this(1, preference)
    constructor(holder: SurahAdapter.SurahViewHolder) : this(2, holder)
    constructor(header: JuzHizbHeaderItem) : this(3, header.juz)
    constructor(header: JuzItem) : this(3, header.juz)
    constructor(fragment: PolicyFragment) : this(4, fragment)
    constructor(fragment: RecitationListFragment) : this(5, fragment)
    constructor(holder: RecitationViewHolder) : this(6, holder)

    override fun onClick(view: View) {
        when (kind) {
            0 -> (owner as GoToPageDialog).submitPage()
            1 -> (owner as Preference).context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.baseUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            2 -> {
                val holder = owner as SurahAdapter.SurahViewHolder
                val surah = holder.surah
                val favourite = BookmarkStore.getSurahBookmarks().firstOrNull { it.sura == surah.number }
                // A new favourite goes first in the default group (1); the store shifts the others.
                val starred = if (favourite != null) !BookmarkStore.removeSurahBookmark(favourite)
                    else BookmarkStore.addSurahBookmark(Favourite(null, Date(), surah.number, 1, 1))
                holder.favoriteButton.setImageResource(if (starred) R.drawable.ic_star else R.drawable.ic_star_o)
            }
            3 -> {
                var context = view.context
                while (context !is Activity && context is ContextWrapper) context = context.baseContext
                val activity = context as? Activity ?: return
                activity.setResult(Activity.RESULT_OK, Intent().putExtra("net.cyteria.quran_persian.JuzId", (owner as Juz).id))
                activity.finish()
            }
            4 -> (owner as PolicyFragment).activity?.onBackPressed()
            5 -> (owner as RecitationListFragment).downloadAll()
            6 -> {
                val holder = owner as RecitationViewHolder
                if (holder.downloadActive) holder.listener?.onDownload(holder, holder.recitation)
                else holder.listener?.onPlay(holder, holder.recitation)
            }
        }
    }
}
