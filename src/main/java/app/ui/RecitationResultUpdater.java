/*
 * Runnable that applies a finished size lookup for one recitation to its list row. run stores the
 * result's value in the fragment's sizes map under the recitation. It passes the same value to the
 * view holder as its progress info, then rebinds the holder with the adapter's bind state. result
 * must be a SuccessResult whose value is a DownloadProgress, as both casts require; any other
 * outcome throws ClassCastException.
 */
package app.ui;

import java.util.Map;

import app.audio.RecitationViewHolder;
import app.recitation.Recitation;
import download.DownloadProgress;
import net.cyteria.quran.store.Outcome;
import net.cyteria.quran.store.SuccessResult;
import net.cyteria.quran.view.fragment.RecitationListFragment;

public final class RecitationResultUpdater implements Runnable {
    public final RecitationListFragment fragment;
    public final Recitation recitation;
    public final Outcome result;
    public final RecitationViewHolder holder;
    public final RecitationListFragment.RecitationAdapter parentListener;

    @Override
    public final void run() {
        RecitationListFragment recitationListFragment = this.fragment;
        Recitation recitation = this.recitation;
        Outcome result = this.result;
        RecitationViewHolder holder = this.holder;
        RecitationListFragment.RecitationAdapter recitationAdapter = this.parentListener;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(recitationListFragment, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(recitation, "$recitation");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, "$result");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(holder, "$holder");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(recitationAdapter, "this$1");
        Map map = recitationListFragment.getSizes();
        SuccessResult successResult = (SuccessResult) result;
        // A later result for the same recitation replaces the earlier map entry.
        map.put(recitation, successResult.getValue());
        // Progress is set before bind, so the bind runs with the new value already on the holder.
        holder.setProgressInfo((DownloadProgress) successResult.getValue());
        holder.bind(recitationAdapter.getBindState());
    }

    public RecitationResultUpdater(RecitationListFragment recitationListFragment, Recitation recitation, Outcome result, RecitationViewHolder holder, RecitationListFragment.RecitationAdapter recitationAdapter) {
        this.fragment = recitationListFragment;
        this.recitation = recitation;
        this.result = result;
        this.holder = holder;
        this.parentListener = recitationAdapter;
    }
}
