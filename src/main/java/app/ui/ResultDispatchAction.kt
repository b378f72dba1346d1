/*
 * Turns a download outcome into a Result, handled on the main thread. On success it first stores
 * the progress in the owner's map under the AyahGroup key, then reports Success. On failure it
 * reports Failure with the reason.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import app.quran.AyahGroup
import download.DownloadProgress
import net.cyteria.quran.store.FailureResult
import net.cyteria.quran.store.Outcome
import net.cyteria.quran.store.Result
import net.cyteria.quran.store.SuccessResult

class ResultDispatchAction(
        val callback: DownloadManagerListFragment.DownloadListAdapter?,
        val owner: DownloadManagerListFragment,
        val settings: AyahGroup,
        val onResult: (Result) -> Unit): Function1<Outcome<DownloadProgress, Error>, Unit>{
  override fun invoke(outcome: Outcome<DownloadProgress, Error>) {
    // With no adapter, the outcome is dropped and onResult is never called.
    if (callback != null) {
      when (outcome){
        is SuccessResult<DownloadProgress> ->
          Handler(Looper.getMainLooper())
                  .post { owner.downloadProgress[settings] = outcome.value; onResult(Result.Success) }

        is FailureResult<Error> ->
                  Handler(Looper.getMainLooper())
                          .post { onResult(Result.Failure(outcome.reason)) }
      }

    }
  }
}
