/*
 * Defers the download permission check: each invoke builds a fresh DownloadPermissionCheck around
 * the stored callback and activity and runs it.
 */
package net.cyteria.quran.view.activity

class DownloadPermissionWrapper(private val callback: () -> Unit,private val activity: MainActivity) : () -> Unit {
    override fun invoke() {

        DownloadPermissionCheck(callback,activity).invoke()
    }
}
