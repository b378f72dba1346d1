package runnable

import androidx.recyclerview.widget.RecyclerView
import app.ui.DownloadManagerListFragment
import net.cyteria.quran_persian.R

/**
 * Scrolls the download list to the row of a part whose download just started. Does nothing once
 * the fragment's view is gone.
 */
class ScrollToItemRunnable(private val fragment: DownloadManagerListFragment, private val position: Int) : Runnable {
    override fun run() {
        fragment.view?.findViewById<RecyclerView>(R.id.recyclerView)?.scrollToPosition(position)
    }
}
