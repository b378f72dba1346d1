/*
 * Reacts to a download result. On success it rebinds the view holder, on the main thread, with the
 * adapter's current progress for the surah. On failure it logs the error, and any other result is
 * ignored.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import app.audio.DownloadViewHolder
import app.quran.Surah
import net.cyteria.quran.store.Result

class ResultHandler(
        val store: DownloadViewHolder,
        val callback: DownloadManagerListFragment.DownloadListAdapter,
        val settings: Surah
): Function1<Result, Unit> {
  override fun invoke(result: Result) {
    if (result == Result.Success){
      Handler(Looper.getMainLooper()).post { store.bind(callback.getDownloadProgress(settings)) }
    } else if(result is Result.Failure){
      app.logging.Logger.log(6, null, result.error.toString())
    }
  }
}
