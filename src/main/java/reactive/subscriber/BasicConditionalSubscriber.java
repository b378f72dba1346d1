/*
 * Base for an operator that sits between an upstream Subscription and a downstream Subscriber. It
 * presents itself to downstream as a QueueSubscription so fusion can pass through. onSubscribe
 * stores the upstream and, if it is fuseable, its queue, then hands this object downstream. Cancel
 * and request go straight upstream, while clear and isEmpty use the stored queue. Subclasses
 * supply onNext, poll and requestFusion, and call requestUpstreamFusion to pass fusion requests
 * on.
 */
package reactive.subscriber;

import io.reactivex.FlowableSubscriber;
import io.reactivex.internal.fuseable.QueueFuseable;
import io.reactivex.internal.fuseable.QueueSubscription;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import io.reactivex.internal.subscriptions.SubscriptionHelper;

public abstract class BasicConditionalSubscriber<T, R> implements FlowableSubscriber<T>, QueueSubscription<R> {

    public final Subscriber<? super R> downstream;

    public Subscription subscription;

    public QueueSubscription<T> queue;

    /**
     * Set by the first terminal event; after that, errors go to RxJavaPlugins and completions are
     * ignored.
     */
    public boolean done;

    public int sourceMode;

    public BasicConditionalSubscriber(Subscriber<? super R> downstream) {
        this.downstream = downstream;
    }

    @Override
    public void onComplete() {
        if (done) return;
        done = true;
        downstream.onComplete();
    }

    @Override
    public final void onSubscribe(Subscription subscription) {
        if (SubscriptionHelper.validate(this.subscription, subscription)) {
            this.subscription = subscription;
            if (subscription instanceof QueueSubscription) {
                //noinspection unchecked
                this.queue = (QueueSubscription<T>) subscription;
            }
            downstream.onSubscribe(this);
        }
    }

    @Override
    public void cancel() {
        subscription.cancel();
    }

    @Override
    public void clear() {
        // Usable only when the upstream was fuseable; otherwise queue is still null here.
        queue.clear();
    }

    @Override
    public void onError(Throwable throwable) {
        if (done) {
            RxJavaPlugins.onError(throwable);
            return;
        }
        done = true;
        downstream.onError(throwable);

    }

    @Override
    public void request(long n) {
        subscription.request(n);
    }

    @Override
    public final boolean offer(R item) {
        throw new UnsupportedOperationException("Should not be called!");
    }


    public final int requestUpstreamFusion(int mode) {
        QueueFuseable qs = this.queue;
        // modes with bit 4 set are not passed upstream
        if (qs != null && (mode & 4) == 0) {
            int m = qs.requestFusion(mode);
            if (m != 0) {
                sourceMode = m;
            }
            return m;
        }

        return 0;
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }
}
