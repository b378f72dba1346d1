package tasks

import androidx.recyclerview.widget.LinearLayoutManager
import net.cyteria.quran.view.fragment.RecitationPickerFragment

/**
 * Brings the picker's checked recitation into view once its list has been laid out: the row is
 * scrolled to a third of the list's height. Does nothing once the fragment has lost its view.
 */
class ScrollRestoreTask(
    private val adapter: RecitationPickerFragment.RecitationAdapter,
    private val items: List<Any>,
    private val fragment: RecitationPickerFragment,
    private val layoutManager: LinearLayoutManager
) : Runnable {
    override fun run() {
        val view = fragment.view ?: return
        val index = items.indexOf(adapter.selectedRecitation ?: return)
        if (index >= 0) layoutManager.scrollToPositionWithOffset(index, view.height / 3)
    }
}
