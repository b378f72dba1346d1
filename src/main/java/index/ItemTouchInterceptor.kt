package index

import androidx.recyclerview.widget.RecyclerView
import app.ui.TouchScrollListener
import kotlin.jvm.internal.Ref

/**
 * Keeps the pager around an index list from taking over a touch once it moves vertically.
 */
class ItemTouchInterceptor : RecyclerView.OnItemTouchListener by TouchScrollListener(Ref.FloatRef())
