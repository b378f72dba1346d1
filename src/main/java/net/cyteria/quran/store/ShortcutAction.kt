/*
 * Quick actions, each built from a raw name that forms its id, plus a label read from string
 * resources.
 */
package net.cyteria.quran.store

import app.audio.getStringFormatted
import net.cyteria.quran_persian.R

enum class ShortcutAction(val actionName: String) {
    Play("play"),
    Pause("pause"),
    Index("index"),
    Search("search"),
    Favorites("favorites");

    companion object {}
    /**
     * Example: Play gives "shortcut.action.play".
     */
    val actionId: String
        get() = "shortcut.action.$actionName"

    /**
     * The label string is fetched again on every access rather than stored.
     */
    val label: String
        get() {
            return when (this) {
                Play -> getStringFormatted(R.string.QuickAction_Item_Play)
                Pause -> getStringFormatted(R.string.QuickAction_Item_Pause)
                Index  -> getStringFormatted(R.string.QuickAction_Item_Index)
                Search -> getStringFormatted(R.string.QuickAction_Item_Search)
                Favorites -> getStringFormatted(R.string.QuickAction_Item_Search)
            }
        }
}
