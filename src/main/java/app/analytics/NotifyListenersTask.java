/*
 * When run, walks owner.v and, for each element cast to ValueListener, passes owner.f a separate
 * task that calls onValue with this task's value, so each listener is invoked in its own task
 * rather than inside this loop.
 */
package app.analytics;

import java.util.Iterator;

public final class NotifyListenersTask extends Task {
    public final com.flurry.sdk.a2_2 owner;
    public final Object value;

    public NotifyListenersTask(com.flurry.sdk.a2_2 owner, Object obj) {
        this.owner = owner;
        this.value = obj;
    }

    @Override
    public final void run() {
        Iterator it = this.owner.v.iterator();
        while (it.hasNext()) {
            final ValueListener listener = (ValueListener) it.next();
            this.owner.f(new Task() {
                @Override
                public final void run() {
                    listener.onValue(NotifyListenersTask.this.value);
                }
            });
        }
    }
}
