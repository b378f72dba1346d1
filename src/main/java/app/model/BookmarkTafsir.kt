/*
 * Describes a bookmarked tafsir passage whose tag name is looked up in TafsirDatabase by tagType
 * only when lazyTagName is first read.
 */
package app.model

import net.cyteria.quran.store.TafsirDatabase
import java.util.Date

class BookmarkTafsir(val key: Int?,
                     val text: String,
                     val tagId: String,
                     val date: Date,
                     val idTafsir: Int,
                     val tagType: Int)
{
    /**
     * The standard lazy is synchronized, so concurrent first reads run findSource once.
     */
    val lazyTagName = lazy {
        TafsirDatabase.findSource(this.tagType)
    }

    override fun toString(): String
    {
        return "BookmarkTafsir(idTafsir:$idTafsir, tagId:$tagId)"
    }
}
