/*
 * When invoked, passes the held recitation job to onTimingAdded on each listener in a snapshot
 * copy of DownloadManager.listeners.
 */
package net.cyteria.quran.store

class RecitationChangeNotifier(private val recitation : DownloadManager.RecitationJob) : () -> Unit {
	override fun invoke() {
		for (listener : RecitationListener in DownloadManager.listeners.toList()) {
			listener.onTimingAdded(recitation)
		}
	}

}
