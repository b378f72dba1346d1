/*
 * A Task that runs i1_2.k on its manager and ReportConfig while holding the manager's w lock.
 */
package app.analytics;

import com.flurry.sdk.i1_2;

public final class LockedCallbackTask extends Task {
    public final i1_2 manager;
    public final ReportConfig callback;

    public LockedCallbackTask(i1_2 manager, ReportConfig callback) {
        super();
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void execute() {
        this.manager.w.lock();
        try {
            i1_2.k(this.manager, this.callback);
        } finally {
            this.manager.w.unlock();
        }
    }
}
