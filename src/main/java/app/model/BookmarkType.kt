/*
 * Maps bookmark kinds to stored integer codes; fromCode returns null for any code but 1 or 2.
 */
package app.model

enum class BookmarkType(val code: Int)
{
    Favourite(1),
    Bookmark(2);


    companion object
    {
        fun fromCode(code: Int): BookmarkType?
        {
            return BookmarkType.values().find { t -> t.code == code }
        }
    }
}
