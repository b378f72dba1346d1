/*
 * Walks a ViewGroup's children by position, reading childCount live on every hasNext call.
 * remove() deletes the child that next() last returned and steps index back, so the following
 * child is not skipped.
 */
package app.views

import android.view.View
import android.view.ViewGroup

class ViewGroupIterator(val group: ViewGroup) : MutableIterator<View> {
    var index = 0

    override fun hasNext(): Boolean {
        return index < group.childCount
    }

    override fun next() = group.getChildAt(index++) ?: throw IndexOutOfBoundsException()

    override fun remove() {
        group.removeViewAt(--index)
    }
}
