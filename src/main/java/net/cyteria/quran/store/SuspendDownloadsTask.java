/*
 * Suspends in-progress downloads: for each active job with a segment id, finds that id's queue
 * and, if it is running, marks it suspended, then under the queue's lock marks each active task
 * suspended and cancels its network request. Queues in any other state and jobs without a segment
 * id are left as they are.
 */
package net.cyteria.quran.store;

import java.util.LinkedHashMap;

import com.androidnetworking.common.ANRequest;

import app.logging.Logger;
import download.DownloadQueue;
import download.DownloadStatus;
import download.DownloadTask;
import download.QueueState;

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
            // A job missing from the segment id map has no queue to suspend and is skipped.
            Integer num = (Integer) DownloadManager.INSTANCE.getSegmentIds().get(job.getId());
            if (num != null) {
                ContentManager contentManager = ContentManager.INSTANCE;
                int intValue = num.intValue();
                contentManager.handlerFor(downloadKind);
                DownloadQueue downloadQueue = (DownloadQueue) ((java.util.Map) contentManager.getQueueMap()).get(Integer.valueOf(intValue));
                // Only running queues change, so a queue already suspended is not logged or walked
                // again.
                if (downloadQueue != null && downloadQueue.getState() == QueueState.Running) {
                    Logger.getInstance().log(3, null, "Suspended");
                    // The queue state changes before the lock is taken; only the task walk is
                    // guarded.
                    downloadQueue.setState(QueueState.Suspended);
                    // Holding the queue's lock keeps the task list steady against other code
                    // synchronizing on the same lock while statuses change.
                    synchronized (downloadQueue.getLock()) {
                        for (DownloadTask downloadTask : downloadQueue.getActiveTasks()) {
                            if (downloadTask.getStatus() == DownloadStatus.Active) {
                                Logger.getInstance().log(3, null, "Suspended");
                                // Status is set before the request is cancelled; a task with no
                                // request only has its status changed.
                                downloadTask.setStatus(DownloadStatus.Suspended);
                                ANRequest request = downloadTask.getRequest();
                                if (request != null) {
                                    request.cancel(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
