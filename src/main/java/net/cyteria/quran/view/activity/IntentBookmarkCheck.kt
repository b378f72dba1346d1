/*
 * Boolean callback that ignores its argument and acts on the intent's BookmarkType extra instead.
 * A Bookmark type does nothing. Any other result of fromCode, including whatever it returns for
 * the default -1 when the extra is missing, shows the ayah in the fragments with the Normal play
 * state.
 */
package net.cyteria.quran.view.activity

import android.content.Intent
import app.model.BookmarkType
import net.cyteria.quran.view.fragment.PlayState
import app.quran.Ayah

class IntentBookmarkCheck(private val intent: Intent,private val activity:MainActivity,private val ayah:Ayah) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        val bookmarkType = BookmarkType.fromCode(intent.getIntExtra("net.cyteria.quran_persian.BookmarkType",-1))
        when(bookmarkType){
            BookmarkType.Bookmark-> return
            else-> activity.showAyahInFragments(ayah, PlayState.Normal)
        }
    }
}
