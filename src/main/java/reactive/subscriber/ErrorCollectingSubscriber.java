/*
 * Wraps a downstream Subscriber so it sees a rule-checked, serialized stream. The AtomicInteger
 * value counts work in progress, so an item and a terminal event from different threads are not
 * delivered at the same time. Errors are gathered in an AtomicThrowable so that one terminal
 * signal goes downstream. Requests that downstream makes before upstream arrives are summed in
 * requested and sent once upstream is set. A second onSubscribe or a non-positive request cancels
 * upstream and is turned into an error.
 */
package reactive.subscriber;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.internal.util.AtomicThrowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.internal.util.BackpressureHelper;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import io.reactivex.internal.subscriptions.SubscriptionHelper;

public class ErrorCollectingSubscriber<T> extends AtomicInteger implements FlowableSubscriber<T>, Subscription {

    public final Subscriber<? super T> downstream;
    public final AtomicThrowable errors;
    public final AtomicLong requested;
    public final AtomicReference<Subscription> subscription;
    /**
     * Flips to true on the first onSubscribe; any later call is treated as a protocol error.
     */
    public final AtomicBoolean once;
    public volatile boolean done;

    public ErrorCollectingSubscriber(Subscriber<? super T> downstream) {
        this.downstream = downstream;
        this.errors = new AtomicThrowable();
        this.requested = new AtomicLong();
        this.subscription = new AtomicReference<>();
        this.once = new AtomicBoolean();
    }

    @Override
    public void onComplete() {
        done = true;
        Subscriber<? super T> down = downstream;
        AtomicThrowable errors = this.errors;
        // Only the caller that moves the counter from 0 delivers the terminal event. If onNext is
        // mid-emission, it sees the increment when it decrements and delivers the terminal event
        // itself.
        if (getAndIncrement() == 0) {
            Throwable ex = errors.terminate();
            if (ex != null) {
                down.onError(ex);
            } else {
                down.onComplete();
            }
        }

    }

    @Override
    public void onSubscribe(Subscription subscription) {
        if (once.compareAndSet(false, true)) {
            // This is handed downstream before upstream is stored, so any request made inside this
            // call goes to the requested counter and is flushed below.
            downstream.onSubscribe(this);

            AtomicReference<Subscription> s = this.subscription;
            AtomicLong r = this.requested;
            if (SubscriptionHelper.setOnce(s, subscription)) {
                // Flushes demand requested while upstream was absent; for example, requests of 5
                // and then 3 become one request(8).
                long requested = r.getAndSet(0L);
                if (requested != 0L) {
                    subscription.request(requested);
                }
            }

        } else {
            subscription.cancel();
            cancel();
            onError(new IllegalStateException("§2.12 violated: onSubscribe must be called at most once"));
        }
    }

    @Override
    public void cancel() {
        // After a terminal event, cancel does nothing.
        if (!done) {
            SubscriptionHelper.cancel(subscription);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        done = true;
        Subscriber<? super T> down = downstream;
        AtomicThrowable errors = this.errors;
        // addThrowable fails once an earlier terminal delivery has terminated the error holder, so
        // a late error goes to RxJavaPlugins instead of downstream.
        if (errors.addThrowable(throwable)) {
            if (getAndIncrement() == 0) {
                down.onError(errors.terminate());
            }
        } else {
            RxJavaPlugins.onError(throwable);
        }

    }

    @Override
    public void onNext(T t) {
        Subscriber<? super T> down = downstream;
        AtomicThrowable errors = this.errors;
        // An item that arrives while a terminal event holds the counter is dropped. A nonzero
        // count after emitting means a terminal event came in meanwhile, and it must be delivered
        // here.
        if (get() == 0 && compareAndSet(0, 1)) {
            down.onNext(t);
            if (decrementAndGet() != 0) {
                Throwable ex = errors.terminate();
                if (ex != null) {
                    down.onError(ex);
                } else {
                    down.onComplete();
                }
            }
        }

    }

    @Override
    public void request(long n) {
        if (n <= 0) {
            cancel();
            onError(new IllegalArgumentException("§3.9 violated: positive request amount required but it was " + n));
        } else {
            AtomicReference<Subscription> s = this.subscription;
            AtomicLong r = this.requested;
            Subscription subscription = s.get();
            if (subscription != null) {
                subscription.request(n);
            } else if (SubscriptionHelper.validate(n)) {
                // Demand is added with a cap at Long.MAX_VALUE. Upstream is then checked again, in
                // case onSubscribe set it between the first get and the add. getAndSet(0) makes
                // sure only one of the two paths sends the stored amount.
                BackpressureHelper.add(r, n);
                subscription = s.get();
                if (subscription != null) {
                    long requested = r.getAndSet(0L);
                    if (requested != 0L) {
                        subscription.request(requested);
                    }
                }
            }

        }
    }
}
