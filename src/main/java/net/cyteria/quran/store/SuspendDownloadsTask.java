package net.cyteria.quran.store;

import java.util.LinkedHashMap;

import download.DownloadQueue;
import download.DownloadTask;
import logging.Logger;

public final class SuspendDownloadsTask implements Runnable {
    public static final SuspendDownloadsTask INSTANCE = new SuspendDownloadsTask();

    // Marks running queues and their running tasks as suspended (state 2 -> 3).
    @Override
    public final void run() {
        for (DownloadManager.Job job : DownloadManager.INSTANCE.getActiveJobs()) {
            ContentManager.DownloadKind downloadKind = ContentManager.DownloadKind.AudioSegment;
            if (job instanceof DownloadManager.RecitationJob) {
                downloadKind = ContentManager.DownloadKind.Timing;
            }
            Integer num = (Integer) DownloadManager.INSTANCE.getSegmentIds().get(job.getId());
            if (num != null) {
                ContentManager contentManager = ContentManager.INSTANCE;
                int intValue = num.intValue();
                contentManager.setDownloadKind(downloadKind);
                DownloadQueue downloadQueue = (DownloadQueue) ((LinkedHashMap) contentManager.getQueueMap()).get(Integer.valueOf(intValue));
                // Only queues in state 2 are touched, so running this again leaves
                // already-suspended queues alone. The queue state changes before the lock is
                // taken.
                if (downloadQueue != null && downloadQueue.getState() == 2) {
                    Logger.getInstance().log(3, null, "Suspended");
                    downloadQueue.state = 3;
                    // activeTasks is only read while holding the queue's lock.
                    synchronized (downloadQueue.lock) {
                        for (DownloadTask downloadTask : downloadQueue.activeTasks) {
                            // Tasks not in state 2 keep their status.
                            if (downloadTask.getStatus() == 2) {
                                Logger.getInstance().log(3, null, "Suspended");
                                downloadTask.status = 3;
                                m2.b_2 request = downloadTask.getRequest();
                                // A task without a request is still marked suspended; it only
                                // skips the request call.
                                if (request != null) {
                                    request.a(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
