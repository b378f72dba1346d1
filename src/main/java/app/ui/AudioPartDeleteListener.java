package app.ui;

import android.content.DialogInterface;

import app.audio.DownloadViewHolder;
import app.quran.AyahGroup;
import download.DownloadProgress;
import net.cyteria.quran.store.ContentManager;
import net.cyteria.quran.store.DownloadScheduler;

/**
 * Confirmation handler for deleting one downloaded audio part. It removes the part's files and
 * scheduler entries, then resets its row.
 */
public final class AudioPartDeleteListener implements DialogInterface.OnClickListener {
    public final DownloadScheduler.AudioPartJob audioPart;
    public final DownloadViewHolder itemHolder;
    public final DownloadFragment owner;
    public final DownloadFragment.DownloadListAdapter parentListener;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DownloadScheduler.AudioPartJob audioPartJob = this.audioPart;
        DownloadViewHolder downloadViewHolder = this.itemHolder;
        DownloadFragment downloadFragment = this.owner;
        DownloadFragment.DownloadListAdapter downloadListAdapter = this.parentListener;
        z3.e0_2.i(audioPartJob, "$audioPart");
        z3.e0_2.i(downloadViewHolder, "$itemHolder");
        z3.e0_2.i(downloadFragment, "this$0");
        z3.e0_2.i(downloadListAdapter, "this$1");
        // Any exception from deletion or scheduler cleanup is caught and its message passed on.
        // The row reset below runs either way.
        try {
            ContentManager.INSTANCE.deleteRecitationFiles(audioPartJob.recitation, audioPartJob.ayahContainer, false);
            DownloadScheduler downloadScheduler = DownloadScheduler.instance;
            z3.e0_2.i(audioPartJob, "item");
            // Both the job entry and the progress entry are removed under the job id, so neither
            // map keeps this part.
            downloadScheduler.getJobInfos().remove(audioPartJob.getId());
            DownloadProgress removedProgress = (DownloadProgress) downloadScheduler.getDownloadInfos().remove(audioPartJob.getId());
        } catch (Exception e) {
            wa.k_2.k().d(e.getLocalizedMessage());
        }
        AyahGroup ayahGroup = audioPartJob.ayahContainer;
        downloadViewHolder.bindPart(audioPartJob);
        // The fragment's cached progress for the group is removed before the rebind. The row is
        // then bound to whatever the adapter reports for that group now.
        downloadFragment.downloadProgress.remove(ayahGroup);
        downloadViewHolder.bind(downloadListAdapter.getDownloadProgress(ayahGroup));
    }

    public AudioPartDeleteListener(DownloadScheduler.AudioPartJob audioPartJob, DownloadViewHolder downloadViewHolder, DownloadFragment downloadFragment, DownloadFragment.DownloadListAdapter downloadListAdapter) {
        this.audioPart = audioPartJob;
        this.itemHolder = downloadViewHolder;
        this.owner = downloadFragment;
        this.parentListener = downloadListAdapter;
    }
}
