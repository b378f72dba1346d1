/*
 * Base for an operator whose downstream is a ConditionalSubscriber, so items can be handed on
 * through tryOnNext as well as onNext. It also acts as the downstream's QueueSubscription for
 * fusion. The upstream Subscription and, when fuseable, its queue are captured in onSubscribe
 * before this object is passed downstream. Request and cancel forward upstream, while clear and
 * isEmpty use the queue. Subclasses supply the item methods, poll and requestFusion, and can end
 * the stream on an exception through fail.
 */
package reactive.subscriber;

import io.reactivex.internal.fuseable.ConditionalSubscriber;
import io.reactivex.internal.fuseable.QueueFuseable;
import io.reactivex.internal.fuseable.QueueSubscription;
import io.reactivex.plugins.RxJavaPlugins;
import org.reactivestreams.Subscription;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.exceptions.Exceptions;

public abstract class BasicFuseableSubscriber<T, R> implements ConditionalSubscriber<T>, QueueSubscription<R> {

    public final ConditionalSubscriber<? super R> downstream;

    public Subscription subscription;

    public QueueSubscription<T> queue;

    /**
     * Guards terminal events: once set, onComplete does nothing and onError sends the error to
     * RxJavaPlugins.
     */
    public boolean done;

    public int sourceMode;

    public BasicFuseableSubscriber(ConditionalSubscriber<? super R> downstream) {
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

    public final void fail(Throwable throwable) {
        // Fatal errors are rethrown here instead of being delivered. For any other error, upstream
        // is cancelled before onError so no more items arrive after it.
        Exceptions.throwIfFatal(throwable);
        subscription.cancel();
        onError(throwable);
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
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
}
