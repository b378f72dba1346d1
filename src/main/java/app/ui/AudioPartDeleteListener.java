/*
 * Handles a dialog click by deleting one downloaded audio part and then refreshing its list row.
 * First it deletes the recitation files for the part's ayah group. It then removes the part's job
 * and progress entries from the shared DownloadManager maps. Any exception is logged and not
 * rethrown. After that it rebinds the view holder to the part, drops the group from the fragment's
 * downloadProgress map, and binds again with whatever progress the adapter now reports. The row
 * refresh runs even when the deletion threw.
 */
package app.ui;

import android.content.DialogInterface;

import app.audio.DownloadViewHolder;
import app.quran.AyahGroup;
import download.DownloadProgress;
import net.cyteria.quran.store.ContentManager;
import net.cyteria.quran.store.DownloadManager;

public final class AudioPartDeleteListener implements DialogInterface.OnClickListener {
    public final DownloadManager.AudioPart audioPart;
    public final DownloadViewHolder itemHolder;
    public final DownloadManagerListFragment owner;
    public final DownloadManagerListFragment.DownloadListAdapter parentListener;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DownloadManager.AudioPart audioPartJob = this.audioPart;
        DownloadViewHolder downloadViewHolder = this.itemHolder;
        DownloadManagerListFragment downloadFragment = this.owner;
        DownloadManagerListFragment.DownloadListAdapter downloadListAdapter = this.parentListener;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(audioPartJob, "$audioPart");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(downloadViewHolder, "$itemHolder");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(downloadFragment, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(downloadListAdapter, "this$1");
        // Both map removals are keyed by the part's id. If the file deletion throws, the catch
        // skips them, so the job and progress entries stay in DownloadManager while the row is
        // still refreshed below.
        try {
            ContentManager.INSTANCE.deleteRecitationFiles(audioPartJob.getRecitation(), audioPartJob.getAyahContainer(), false);
            DownloadManager downloadScheduler = DownloadManager.instance;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(audioPartJob, "item");
            downloadScheduler.getJobInfos().remove(audioPartJob.getId());
            DownloadProgress removedProgress = (DownloadProgress) downloadScheduler.getDownloadInfos().remove(audioPartJob.getId());
        } catch (Exception e) {
            app.logging.Logger.INSTANCE.d(e.getLocalizedMessage());
        }
        AyahGroup ayahGroup = audioPartJob.getAyahContainer();
        downloadViewHolder.bindPart(audioPartJob);
        // The group is removed from the fragment's progress map before the second bind, so that
        // bind uses whatever the adapter reports after the deletion.
        downloadFragment.downloadProgress.remove(ayahGroup);
        downloadViewHolder.bind(downloadListAdapter.getDownloadProgress(ayahGroup));
    }

    /**
     * Captures the part, its row holder, the owning fragment and its adapter. onClick null-checks
     * all four each time it runs.
     */
    public AudioPartDeleteListener(DownloadManager.AudioPart audioPartJob, DownloadViewHolder downloadViewHolder, DownloadManagerListFragment downloadFragment, DownloadManagerListFragment.DownloadListAdapter downloadListAdapter) {
        this.audioPart = audioPartJob;
        this.itemHolder = downloadViewHolder;
        this.owner = downloadFragment;
        this.parentListener = downloadListAdapter;
    }
}
