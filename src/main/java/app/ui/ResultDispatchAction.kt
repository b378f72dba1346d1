package app.ui

import android.os.Handler
import android.os.Looper
import app.quran.AyahGroup
import net.cyteria.quran.store.FailureResult
import net.cyteria.quran.store.Outcome
import net.cyteria.quran.store.Result
import net.cyteria.quran.store.SuccessResult

class ResultDispatchAction(
        val callback: DownloadManagerListFragment.DownloadListAdapter?,
        val owner: DownloadManagerListFragment,
        val settings: AyahGroup,
        val onResult: (Result) -> Unit): Function1<Outcome, Unit>{
  override fun invoke(outcome: Outcome) {
    // With no adapter nothing is posted, whatever the outcome.
    if (callback != null) {
      // Both outcomes are handed to the main looper rather than handled on the calling thread.
      // Other Outcome types post nothing.
      when (outcome){
        is SuccessResult ->
          Handler(Looper.getMainLooper())
                  .post(l4.a_2(owner, settings, outcome, onResult))

        is FailureResult ->
                  Handler(Looper.getMainLooper())
                          .post(m4.c_2(onResult, outcome))
      }

    }
  }
}
