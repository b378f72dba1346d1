/*
 * Runs RxJava work on the calling thread instead of on a pool. Direct scheduling runs the task at
 * once, sleeping the caller first when a delay is given. Each worker keeps a priority queue of
 * tasks ordered by due time and then by arrival number, and an atomic work-in-progress counter
 * lets one thread at a time drain it while other callers only add to it. Delayed worker tasks are
 * wrapped so they sleep until due inside that drain, and disposing a worker stops further runs and
 * empties its queue.
 */
package app.scheduling;

import java.util.Objects;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.disposables.Disposables;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.Scheduler;

public final class TrampolineScheduler extends Scheduler {
    /**
     * Shared single instance; the scheduler keeps no state of its own, since each worker has its
     * own queue.
     */
    public static final TrampolineScheduler instance = new TrampolineScheduler();

    @Override
    public Scheduler.Worker createWorker() {
        return new TrampolineWorker();
    }

    @Override
    public Disposable scheduleDirect(Runnable run) {
        // The task passes through RxJavaPlugins.onSchedule, so an installed hook may wrap it, and
        // it runs before this method returns; the returned disposable cancels nothing.
        RxJavaPlugins.onSchedule(run).run();
        return EmptyDisposable.INSTANCE;
    }

    @Override
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        // Blocks the caller for the whole delay; an interrupt sets the flag again, reports to
        // RxJavaPlugins.onError and skips the task. The null check comes after the sleep, and this
        // path does not call the onSchedule hook.
        try {
            unit.sleep(delay);
            Objects.requireNonNull(run, "run is null");
            run.run();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            RxJavaPlugins.onError(ex);
        }
        return EmptyDisposable.INSTANCE;
    }

    public static final class SleepingRunnable implements Runnable {
        public final Runnable runnable;
        public final TrampolineWorker worker;
        public final long execTime;

        public SleepingRunnable(Runnable runnable, TrampolineWorker worker, long execTime) {
            this.runnable = runnable;
            this.worker = worker;
            this.execTime = execTime;
        }

        @Override
        public void run() {
            // Disposal is checked both before and after the sleep, so disposing the worker during
            // the wait still stops the run.
            if (!this.worker.disposed) {
                long time = this.worker.now(TimeUnit.MILLISECONDS);
                long execTime = this.execTime;
                // Sleeps only for the remaining gap: due at 1000 ms with the clock at 950 ms waits
                // 50 ms, and a due time already passed runs with no wait.
                if (execTime > time) {
                    try {
                        Thread.sleep(execTime - time);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        RxJavaPlugins.onError(ex);
                        return;
                    }
                }
                if (!this.worker.disposed) {
                    runnable.run();
                }
            }
        }
    }

    public static final class TimedRunnable implements Comparable {
        public volatile boolean disposed;
        public final Runnable run;
        public final long execTime;
        /**
         * Arrival number from the worker's counter, used only to break ties between equal due
         * times.
         */
        public final int count;

        public TimedRunnable(Runnable run, Long execTime, int count) {
            this.run = run;
            this.execTime = execTime;
            this.count = count;
        }

        @Override
        public int compareTo(Object o) {
            TimedRunnable that = (TimedRunnable) o;
            // Orders by due time, then by arrival: two tasks due in the same millisecond with
            // counts 5 and 6 run 5 first, which keeps the order they were submitted in.
            int result = this.execTime < that.execTime ? -1 : (this.execTime > that.execTime ? 1 : 0);
            if (result == 0) {
                return this.count < that.count ? -1 : (this.count > that.count ? 1 : 0);
            }
            return result;
        }
    }

    public static final class TrampolineWorker extends Scheduler.Worker {
        public volatile boolean disposed;
        public final PriorityBlockingQueue<TimedRunnable> queue = new PriorityBlockingQueue<TimedRunnable>();
        /**
         * Counts pending drain requests; zero means no thread is draining.
         */
        public final AtomicInteger wip = new AtomicInteger();
        public final AtomicInteger counter = new AtomicInteger();

        @Override
        public Disposable schedule(Runnable run) {
            return enqueue(run, now(TimeUnit.MILLISECONDS));
        }

        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            // The due time serves both as the queue key and inside the wrapper, so the task is
            // placed by when it is due and then waits out any remaining gap once reached; that
            // sleep holds up the draining thread and everything queued behind it.
            long time = now(TimeUnit.MILLISECONDS) + unit.toMillis(delay);
            return enqueue(new SleepingRunnable(run, this, time), time);
        }

        public Disposable enqueue(Runnable run, long time) {
            if (this.disposed) {
                return EmptyDisposable.INSTANCE;
            }
            TimedRunnable timedRunnable = new TimedRunnable(run, time, counter.incrementAndGet());
            this.queue.add(timedRunnable);
            // Only the caller that moves wip up from 0 drains and runs tasks inline. A caller that
            // finds it above 0, such as a task scheduling from inside the drain, leaves its task
            // queued and gets a disposable that can cancel it.
            if (this.wip.getAndIncrement() == 0) {
                // The first caller drains the queue on its own thread.
                int missed = 1;
                do {
                    if (this.disposed) {
                        this.queue.clear();
                        return EmptyDisposable.INSTANCE;
                    }
                    TimedRunnable polled = this.queue.poll();
                    if (polled == null) {
                        // When the queue looks empty, the drainer subtracts the requests it has
                        // accounted for, and a nonzero result means more arrived meanwhile, so the
                        // loop goes on. Example: wip is 1, a running task enqueues another and wip
                        // becomes 2; that task is polled and run, the next empty poll subtracts 1
                        // leaving 1, and a further empty poll subtracts 1, reaching 0 and
                        // returning.
                        missed = this.wip.addAndGet(-missed);
                        if (missed == 0) {
                            return EmptyDisposable.INSTANCE;
                        }
                    } else if (!polled.disposed) {
                        polled.run.run();
                    }
                } while (true);
            } else {
                return Disposables.fromRunnable(new AppendToQueueTask(timedRunnable));
            }
        }

        @Override
        public void dispose() {
            // Only sets the flag; the drain loop clears the queue on its next pass, and later
            // enqueue calls return at once.
            this.disposed = true;
        }

        @Override
        public boolean isDisposed() {
            return this.disposed;
        }

        public final class AppendToQueueTask implements Runnable {
            public final TimedRunnable timedRunnable;

            public AppendToQueueTask(TimedRunnable timedRunnable) {
                this.timedRunnable = timedRunnable;
            }

            @Override
            public void run() {
                // The flag is set before removal, so a drain that polls the task first still sees
                // it as disposed and skips it.
                timedRunnable.disposed = true;
                queue.remove(this.timedRunnable);
            }
        }
    }
}
