/*
 * Binds one audio part's row in a download list. bindPart sets the surah title, the status text
 * sizing and the three button listeners once per part, and bind redraws the progress button,
 * status text and button states from a DownloadProgress. bindPart must run before bind or the two
 * download-state properties, because all of them read the lateinit audioPart. Download state is
 * queried from the scheduler on every access, while the progress value is carried across mode
 * switches by saving and restoring currentProgress.
 */
package app.audio

import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.quran.Surah
import download.DownloadProgress
import net.cyteria.quran.App
import net.cyteria.quran.store.DownloadManager as DownloadScheduler
import net.cyteria.quran.thirdparty.buttonprogress.DownloadButtonProgress
import net.cyteria.quran_persian.R
import app.audio.ResourceFunctions as ResourceUtils

class DownloadViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val surahNameView: TextView =
        view.findViewById(R.id.surahName)
    val statusView: TextView = view.findViewById(R.id.status)
    val progressView: DownloadButtonProgress =
        view.findViewById(R.id.progressView)
    val deleteButton: ImageButton =
        view.findViewById(R.id.deleteButton)

    val playButton: ImageButton =
        view.findViewById(R.id.playButton)

    /**
     * Accessing this before the first bindPart throws UninitializedPropertyAccessException.
     */
    lateinit var audioPart: DownloadScheduler.AudioPartJob
    var listener: DownloadListener? = null


    /**
     * Not cached: every read asks the scheduler again for the current part's priority.
     */
    val isDownloading: Boolean
        get() = DownloadScheduler.getPriority(audioPart) == 3

    val isDownloaded: Boolean
        get() = DownloadScheduler.getPriority(audioPart) == 2

    /**
     * Shows the download state of the bound part: progress, sizes and which buttons are usable.
     */
    fun bind(d: DownloadProgress) {
        // Read once so every branch below sees the same state even if the scheduler changes
        // meanwhile.
        val downloading = isDownloading
        val downloaded = isDownloaded
        // Delete only enabled when not downloading and something was downloaded
        deleteButton.isEnabled = !downloading && d.fraction > 0.0
        deleteButton.alpha = if (deleteButton.isEnabled) 1.0f else 0.15f

        progressView.setDeterminate()
        // toInt truncates, so a fraction of 0.456 shows 45, and only a fraction of at least 1.0
        // reaches 100.
        progressView.currentProgress = (d.fraction * 100).toInt()

        if (d.isComplete()) {
            // Completed downloads allows playback immediately
            playButton.isEnabled = true
            playButton.alpha = 1.0f
        } else {
            playButton.isEnabled = false
            playButton.alpha = 0.15f
        }

        if (downloading) {
            refreshProgress();
        } else if (downloaded) {
            val progress = progressView.currentProgress
            progressView.setIndeterminate()
            progressView.currentProgress = progress
        } else {
            refreshProgress()
            // Parts neither downloading nor downloaded end in the idle state.
            progressView.setIdle()
        }
        // Reset on every bind because holders are reused, so a row that was finished earlier
        // becomes clickable again.
        progressView.isClickable = true
        if (progressView.currentProgress == 100) {
            progressView.setFinish()
            progressView.isClickable = false
        }

        val totalFormatted: String = ResourceUtils.formatFileSize(d.total)
        val size = ResourceUtils.formatFileSize(d.downloaded)
        val progress = (d.fraction * 100).toInt()
        var template = "$progress %"
        template += "\n"
        // With fraction 0.45, 4.5 MB of 10 MB gives "45 %" then "4.5 MB / 10 MB"; with nothing
        // downloaded or a complete download only the total is shown.
        template += if (d.downloaded == 0L || d.isComplete()) totalFormatted else "$size / $totalFormatted"
        statusView.text = template
    }

    fun refreshProgress() {
        val progress = progressView.currentProgress
        progressView.setDeterminate()
        progressView.currentProgress = progress
    }

    /**
     * Rebinding the same part id returns early, so text, listeners and visibility are only set up
     * when the row gets a new part.
     */
    fun bindPart(part: DownloadScheduler.AudioPartJob) {
        if (::audioPart.isInitialized && audioPart.id == part.id) return // Same part is already bound
        audioPart = part
        // For a container that is not a Surah, the name text and content description are left as
        // they were.
        val surah: Surah? = part.ayahContainer as? Surah
        if (surah != null) {
            val pos: String = ResourceUtils.getStringFormatted(
                R.string.LocaleNumber,
                surah.number
            )
            surahNameView.text = "$pos. ${surah.name}"
            itemView.contentDescription = "" + surah.number
                .toString() + ". " + surah.nameEN
        }

        statusView.setLineSpacing(1.0f, 1.2f)
        // Lets the status text shrink from 11sp down to 8sp in 1sp steps to fit its two lines.
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(statusView, 8, 11, 1, TypedValue.COMPLEX_UNIT_SP)
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)

        // Each of the three buttons gets the same listener class with its own index: 0 for delete,
        // 1 for the progress button, 2 for play.
        deleteButton.setOnClickListener(
            PlayerClickListener(
                this,
                0
            )
        )
        progressView.setOnClickListener(
            PlayerClickListener(
                this,
                1
            )
        )
        playButton.setOnClickListener(
            PlayerClickListener(
                this,
                2
            )
        )


        // Hide play on screens narrower than 300dp
        playButton.visibility = View.VISIBLE
        val metrics: DisplayMetrics = App.appContext.resources.displayMetrics
        // Width in dp is pixels divided by density: 1080 / 3.0 = 360 keeps play visible, while 720
        // / 2.75 ≈ 262 hides it.
        if (metrics.widthPixels / metrics.density < 300) {
            playButton.visibility = View.GONE
        }
    }
}
