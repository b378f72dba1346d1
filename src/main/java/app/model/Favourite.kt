/*
 * Holds a saved verse position; equality rests on key alone, so favourites with the same key match
 * whatever their sura, verse or page.
 */
package app.model

import java.util.Date

class Favourite(val key: Int?,
                val date: Date,
                val sura: Int,
                val verse: Int,
                val page: Int)
{
    val revision: Int = 1

    override fun equals(other: Any?): Boolean
    {
        if (other !is Favourite)
        {
            return false
        }
        return this.key == other.key
    }
    /**
     * A null key hashes to 0, consistent with equals treating two null keys as equal.
     */
    override fun hashCode(): Int
    {
        return key ?: 0
    }
}
