package net.cyteria.quran.store;

import android.os.Handler;

import java.util.List;

import download.DownloadProgress;
import kotlin.jvm.functions.Function1;
import app.quran.AyahGroup;
import app.recitation.Recitation;

public final class RecitationsTask implements Runnable {
    public final List recitations;
    public final ContentManager store;
    public final AyahGroup options;
    public final boolean forceRefresh;
    public final boolean includeTiming;
    public final Handler queue;
    public final Function1 completion;

    public RecitationsTask(List list, ContentManager contentManager, AyahGroup ayahGroup, boolean forceRefresh, boolean includeTiming, Handler handler, Function1 function1) {
        this.recitations = list;
        this.store = contentManager;
        this.options = ayahGroup;
        this.forceRefresh = forceRefresh;
        this.includeTiming = includeTiming;
        this.queue = handler;
        this.completion = function1;
    }

    @Override
    public final void run() {
        List list = this.recitations;
        ContentManager contentManager = this.store;
        AyahGroup ayahGroup = this.options;
        boolean forceRefresh = this.forceRefresh;
        boolean includeTiming = this.includeTiming;
        Handler handler = this.queue;
        Function1 function1 = this.completion;
        // These checks run outside the try block, so a null argument throws to the caller of run
        // instead of being reported through the completion callback.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "$recitations");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(contentManager, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(handler, "$queue");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(function1, "$completion");
        try {
            // Starts at zero, so an empty list reports success with a total and downloaded count
            // of 0.
            DownloadProgress downloadProgress = new DownloadProgress(0L);
            // Sizes are summed field by field, e.g. recitations of 100 total with 40 downloaded
            // and 50 total with 50 downloaded give 150 total and 90 downloaded; the unchecked cast
            // means a non-Recitation element throws inside the try and is reported as a failure.
            for (Recitation recitation : (List<Recitation>) list) {
                // mask 4 leaves the ayah list at its default
                DownloadProgress recitationSize = contentManager.computeRecitationSize(recitation, ayahGroup, null, forceRefresh, includeTiming);
                downloadProgress.setTotal(downloadProgress.getTotal() + recitationSize.getTotal());
                downloadProgress.setDownloaded(downloadProgress.getDownloaded() + recitationSize.getDownloaded());
            }
            // The success call is inside the try, so if the callback itself throws, it is invoked
            // a second time with a failure.
            function1.invoke(new SuccessResult<>(downloadProgress));
        } catch (Exception e) {
            // Any exception from one recitation abandons the whole sum; only the message is kept,
            // and it may be null.
            function1.invoke(new FailureResult<>(new Error(e.getMessage())));
        }
    }
}
