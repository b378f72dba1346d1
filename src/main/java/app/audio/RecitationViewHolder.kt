/*
 * Binds one recitation row. It picks the title, sums sizes when the row stands for several
 * recitations, writes size or progress text, and sets the download button by list mode. recitation
 * must be assigned before bind is called; the other fields have defaults that bind reads.
 * updateDownloadActive and setProgress drive the same button between binds.
 */
package app.audio

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout

import download.DownloadProgress
import app.recitation.Recitation
import net.cyteria.quran.App
import net.cyteria.quran.thirdparty.buttonprogress.DownloadButtonProgress
import net.cyteria.quran.view.fragment.RecitationListFragment.ListMode
import net.cyteria.quran_persian.R

class RecitationViewHolder(
        view: View
): RecyclerView.ViewHolder(view) {

    lateinit var recitation: Recitation
    /**
     * When this is non-null, bind titles the row as all recitations and sums their lengthMs; an
     * empty list makes reduce throw.
     */
    var recitations: List<Recitation>? = null
    /**
     * Created by bind from the row's size when it is null, then reused by later binds, so its
     * total stays the size from the first bind.
     */
    var progressInfo: DownloadProgress? = null
    var showAltTitle = false
    var downloadActive = false
    var listener: RecitationItemListener? = null
    /**
     * Turning off resets the button to determinate at 0 and then idle; turning on only sets the
     * flag.
     */
    fun updateDownloadActive(active: Boolean) {

        downloadActive = active
        if (!downloadActive) {

            downloadProgress.setDeterminate()
            downloadProgress.setCurrentProgress(0)
            downloadProgress.setIdle()
        }
    }

    /**
     * value is a fraction. 0 shows idle and 1 shows finish, while 0.456 sets 45 because the
     * percent is truncated.
     */
    fun setProgress(value: Float) {

        if (value == 0.0f) {
            downloadProgress.setIdle()
        } else {
            downloadProgress.setDeterminate()
        }
        if (value == 1.0f) {
            downloadProgress.setFinish()
        }
        downloadProgress.setCurrentProgress((value * 100).toInt())
    }

    val nameView: TextView = itemView.findViewById(R.id.name)
    val infoView: TextView = itemView.findViewById(R.id.info)
    val checkBox: CheckBox = itemView.findViewById(R.id.checkBoxView)
    val statusView: TextView = itemView.findViewById(R.id.status)
    val dividerView: View = itemView.findViewById(R.id.divider)
    val dividerTopView: View = itemView.findViewById(R.id.dividerTop)
    val downloadProgress: DownloadButtonProgress = itemView.findViewById(R.id.playProgressView)
    val backgroundView: View = itemView.findViewById(R.id.backgroundView)
    val shimmerView: ShimmerFrameLayout = itemView.findViewById(R.id.shimmer_view_container)
    var showFullName = true
    var enabled = true
    fun bind(type: ListMode) {

        nameView.text = if (showFullName) recitation.displayTitle else recitation.titleMediumKey
        // The alternate title, when enabled, overrides the full or medium title chosen above.
        nameView.text = if (showAltTitle) recitation.fullTitle else nameView.text
        val config = (shimmerView.layoutParams as ConstraintLayout.LayoutParams)
        // The bottom margin is 2 dp in a Persian locale and 4 dp otherwise, converted to pixels.
        // Reassigning layoutParams below applies it.
        config.bottomMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, when {
            LocaleFormatter.isPersianLocale -> 2.0f
            else -> 4.0f
        }, App.instance.resources.displayMetrics).toInt()
        shimmerView.layoutParams = config
        var size = recitation.lengthMs
        // Made visible here, so the check below always sees VISIBLE; the final visibility is set
        // later by list mode.
        downloadProgress.visibility = View.VISIBLE
        if (recitations != null) { // Total size of all recitations

          nameView.text = getStringFormatted(R.string.RecitationList_AllRecitations)
            size = recitations!!.map { it.lengthMs }.reduce { acc, size -> acc + size }
        }
        statusView.text = "${formatFileSize(size)}"
        if (null == progressInfo && downloadProgress.visibility == View.VISIBLE) {
            progressInfo = DownloadProgress(size)
        }

        val progress = progressInfo
        statusView.setLineSpacing(1.0f, 1.2f)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(statusView, 8, 11, 1, TypedValue.COMPLEX_UNIT_SP)
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f)
        if (type == ListMode.General && progress != null) {

            // The left-to-right mark keeps "downloaded / total" in order inside right-to-left
            // text.
            var text = "\u200E ${formatFileSize(progress.downloaded)} / ${formatFileSize(progress.total)}"
            val percent = (progress.fraction * 100).toInt()
            // Before any download, or once complete, only the total is shown, but the percent line
            // is still added.
            if (progress.downloaded == 0L || progress.isComplete()) {
                text = "${formatFileSize(progress.total)}"
            }
            text = "$text\n$percent %"
            statusView.text = text
        }
        // General mode hides the button and shows progress as text instead; all other modes show
        // the button.
        downloadProgress.visibility = when (type) {
            ListMode.General -> View.GONE
            else -> View.VISIBLE
        }
        infoView.visibility = View.GONE
        nameView.isEnabled = enabled
        infoView.isEnabled = enabled
        // Only these three ids show the info line, which is hidden above for every other id.
        if (recitation.id == 23 || recitation.id == 21 || recitation.id == 7) {
            infoView.visibility = View.VISIBLE
            infoView.text = recitation.infoKey
            // For id 23 with the alternate title, the name becomes the medium title plus its
            // content in parentheses, at 65% size in non-Persian initial-download lists and 70%
            // otherwise.
            if (recitation.id == 23 && showAltTitle) {
                val factor = when {
                    type == ListMode.InitialDownload && !LocaleFormatter.isPersianLocale -> 0.65f
                    else -> 0.7f
                }
                val title = SpannableString(recitation.titleMediumKey + " ")
                val subTitle = SpannableString("" + '(' + recitation.contentKey + ')')
                subTitle.setSpan(RelativeSizeSpan(factor), 0, subTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                nameView.text = TextUtils.concat(title, subTitle) as Spanned
            }

        }
        when (type) {
            ListMode.InitialDownload -> {
                // Initial-download rows get a fixed 60 dp status width and no shimmer; other modes
                // leave both unchanged.
                statusView.layoutParams.width = App.instance.dpToPxInt(60)
                shimmerView.visibility = View.GONE
            }
            else -> {}
        }
        downloadProgress.setOnClickListener(AboutIconClickListener(this))
    }

}
