/*
 * Relays each activity lifecycle callback as a task handed to execute on the stored client's a
 * member. Started, resumed, paused, stopped and destroyed all use ActivityLifecycleTask, with
 * codes 0, 1, 2, 3 and 4. Created and save-instance-state use AppSettings instead. Only
 * save-instance-state waits for its task's result before returning.
 */
package app.measurement;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzee;

public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final zzee executor;

    public LifecycleCallbacks(zzee client) {
        this.executor = client;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        // The created callback passes the saved-state bundle, which Android gives as null on a
        // first launch, into the task together with the activity.
        this.executor.a.execute(new AppSettings(this, bundle, activity));
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
        this.executor.a.execute(new ActivityLifecycleTask(this, activity, 4));
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        this.executor.a.execute(new ActivityLifecycleTask(this, activity, 2));
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
        this.executor.a.execute(new ActivityLifecycleTask(this, activity, 1));
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // The task fills this receiver, and awaitBundle(50L) waits for that bundle. When it yields
        // null, nothing is added to the outgoing state.
        BundleReceiver receiver = new BundleReceiver();
        this.executor.a.execute(new AppSettings(this, activity, receiver));
        Bundle saved = receiver.awaitBundle(50L);
        if (saved != null) {
            // putAll merges the returned entries into the platform's bundle, so they are saved
            // with the activity's state. Keys already present there are overwritten.
            bundle.putAll(saved);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        this.executor.a.execute(new ActivityLifecycleTask(this, activity, 0));
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
        this.executor.a.execute(new ActivityLifecycleTask(this, activity, 3));
    }
}
