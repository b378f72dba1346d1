/*
 * For each active job that has a segment id, looks up the download queue stored under that id and
 * resumes it. Recitation jobs are classed as timing downloads and all others as audio segments.
 */
package net.cyteria.quran.store;

import java.util.LinkedHashMap;

import download.DownloadQueue;

public final class StopDownloadsTask implements Runnable {
    public static final StopDownloadsTask INSTANCE = new StopDownloadsTask();

    @Override
    public final void run() {
        for (DownloadManager.Job job : DownloadManager.INSTANCE.getActiveJobs()) {
            ContentManager.DownloadKind downloadKind = ContentManager.DownloadKind.AudioSegment;
            if (job instanceof DownloadManager.RecitationJob) {
                downloadKind = ContentManager.DownloadKind.Timing;
            }
            Integer num = (Integer) DownloadManager.INSTANCE.getSegmentIds().get(job.getId());
            // Jobs without a segment id are skipped.
            if (num != null) {
                ContentManager contentManager = ContentManager.INSTANCE;
                int intValue = num.intValue();
                // The handler returned for the kind is discarded; the queue lookup below uses only
                // the segment id.
                contentManager.handlerFor(downloadKind);
                DownloadQueue downloadQueue = (DownloadQueue) ((java.util.Map) contentManager.getQueueMap()).get(Integer.valueOf(intValue));
                if (downloadQueue != null) {
                    downloadQueue.resume();
                }
            }
        }
    }
}
