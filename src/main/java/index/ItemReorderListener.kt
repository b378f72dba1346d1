package index

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ui.OnItemLongClickListener

/**
 * What a row of an editable index list reports: a touch on its reorder handle (true consumes it)
 * and a tap on its delete button, which removes the row at that position like a long press.
 */
interface ItemReorderListener : OnItemLongClickListener {
    fun onTouch(holder: RecyclerView.ViewHolder, v: View, event: MotionEvent): Boolean

    fun onDeleteClicked(position: Int) = onItemLongClick(position, null)
}
