/*
 * Computes the download size of one recitation with the given options and optional ayah list, then
 * reports it through the completion callback as a success or as a failure holding only the
 * exception message. Unlike the multi-recitation task, the ayah list is passed through, and a null
 * list is forwarded unchanged.
 */
package net.cyteria.quran.store;

import android.os.Handler;

import java.util.List;

import kotlin.jvm.functions.Function1;
import app.quran.AyahGroup;
import app.recitation.Recitation;

public final class SingleRecitationTask implements Runnable {
    public final ContentManager store;
    public final Recitation recitation;
    public final AyahGroup options;
    public final List ayahs;
    public final boolean forceRefresh;
    public final boolean includeTiming;
    public final Handler queue;
    public final Function1 completion;

    public SingleRecitationTask(ContentManager contentManager, Recitation recitation, AyahGroup ayahGroup, List list, boolean forceRefresh, boolean includeTiming, Handler handler, Function1 function1) {
        this.store = contentManager;
        this.recitation = recitation;
        this.options = ayahGroup;
        this.ayahs = list;
        this.forceRefresh = forceRefresh;
        this.includeTiming = includeTiming;
        this.queue = handler;
        this.completion = function1;
    }

    @Override
    public final void run() {
        ContentManager contentManager = this.store;
        Recitation recitation = this.recitation;
        AyahGroup ayahGroup = this.options;
        List list = this.ayahs;
        boolean forceRefresh = this.forceRefresh;
        boolean includeTiming = this.includeTiming;
        // The handler is only null-checked; the callback runs on whatever thread runs this task.
        Handler handler = this.queue;
        Function1 function1 = this.completion;
        // Checks sit outside the try block, so a null store, recitation, handler or callback
        // throws to the caller of run; the options and ayah list are not checked.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(contentManager, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(recitation, "$recitation");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(handler, "$queue");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(function1, "$completion");
        try {
            // The callback is invoked inside the try, so an exception thrown by the callback
            // itself makes it run again with a failure result.
            function1.invoke(new SuccessResult<>(contentManager.computeRecitationSize(recitation, ayahGroup, list, forceRefresh, includeTiming)));
        } catch (Exception e) {
            function1.invoke(new FailureResult<>(new Error(e.getMessage())));
        }
    }
}
