/*
 * RecyclerView holder that also carries a mutable untyped value, initially 1.
 */
package app.ui

import adapter.ValueProvider
import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class ViewValueHolder(view: View) : RecyclerView.ViewHolder(view),  ValueProvider {
    private var _value: Any = 1
    override var value: Any
        get() = _value
        set(it) { _value = it }
}
