/*
 * Callback that receives the page number chosen in GoToPageDialog.
 */
package app.ui

interface PageSelectionListener {
    fun onPageSelected(page: Int)
}
