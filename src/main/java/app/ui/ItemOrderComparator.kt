/*
 * Orders items by Reciter.sortOrder; any item that is not a Reciter makes the cast throw.
 */
package app.ui

import app.recitation.Reciter

class ItemOrderComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as Reciter).sortOrder, (o2 as Reciter).sortOrder)
    }
}
