/*
 * Binds daily ayahs into quran_list_item rows held by SearchResultViewHolder, pairing each
 * Annotation in items with the Date at the same index in dates. The first three rows get fixed
 * relative-day labels and later rows get a formatted date. The Arabic text appears in two views
 * with different font spans, above an optional translation.
 */
package app.ui

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.audio.LocaleFormatter.DateFormatter
import app.audio.LocaleFormatter.Fonts
import app.audio.getStringFormatted
import app.audio.SpanUtils
import app.quran.Annotation
import net.cyteria.quran.App
import net.cyteria.quran.other.SearchResultViewHolder
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran_persian.R
import java.util.Date

/**
 * This Adapter shows the daily ayahs, using the quran list item views
 */
class DailyAyahAdapter(
    var items: MutableList<Annotation>,
    var dates: MutableList<out Date>, context: Context?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onBindViewHolder(holderIn: RecyclerView.ViewHolder, position: Int) {
        val holder = holderIn as SearchResultViewHolder
        val item = items[position]
        val date = dates[position]
        val index = position + 1
        holder.bottomView.visibility = View.GONE // hide the extra space at bottom
        holder.ayahDiacriticText.visibility = View.VISIBLE
        val ayah = AyahStore.getAyah(item.id)!!
        holder.topStartText.text = holder.buildAyahTitle(ayah)
        // index counts from 1, so positions 0, 1 and 2 read today, yesterday and two days ago, and
        // position 3 onward shows its own date.
        val dateString = when (index) {
            1 -> getStringFormatted(R.string.DailyAyah_Day_Today)
            2 -> getStringFormatted(R.string.DailyAyah_Day_Yesterday)
            3 -> getStringFormatted(R.string.DailyAyah_Day_TowDayAgo)
            else -> DateFormatter.formatDate(date, 2)
        }
        holder.topEndRoundedText.text = dateString
        // Visibility is set on every bind because recycled holders keep whatever an earlier row
        // left.
        holder.topEndText.visibility = View.GONE
        holder.topEndRoundedText.visibility = View.VISIBLE
        val String = item.originalText
        val spanned = SpannableString(String)
        spanned.setSpan(Fonts.uthmanNdSpan, 0, spanned.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        SpanUtils.applySpan(spanned, RelativeSizeSpan(1.18f), 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.ayahText.text = spanned
        // The same SpannableString gets a second font span after it was given to ayahText, and the
        // diacritic view receives it with all of its spans.
        spanned.setSpan(Fonts.uthmanDSpan, 0, spanned.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.ayahDiacriticText.text = spanned
        // 6 sp in pixels, truncated by toInt: a scaled density of 2.0 gives 12.
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6f, App.instance.resources.displayMetrics).toInt()
        holder.ayahText.setPadding(0, pad, 0, 0)
        // trimIndent drops the blank first and last lines and empties the whitespace-only line,
        // which leaves a newline before item.text.
        val str = """
             
             ${item.text}
             """.trimIndent()
        holder.translationText.text = str
        holder.translationText.visibility = if (!TextUtils.isEmpty(item.text)) View.VISIBLE else View.GONE
        holder.translationText.typeface = Fonts.loadRegularFont()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.quran_list_item, parent, false)
        return SearchResultViewHolder(v)
    }

    override fun getItemCount(): Int {
        // Only items is counted, so dates needs at least as many entries or dates[position]
        // throws.
        return items.size
    }
}
