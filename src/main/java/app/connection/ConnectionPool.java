/*
 * Keeps a deque of pooled connections and runs a cleanup loop on a shared executor. Under the
 * pool's monitor, each pass counts in-use and idle connections, using pruneAndGetAllocationCount
 * to decide which are in use. It evicts the longest-idle connection once that idle time reaches
 * the five-minute keep-alive or the idle count exceeds five; otherwise it waits until the next
 * eviction could be due. The loop ends only when the pool holds no connections.
 */
package app.connection;

import java.lang.ref.Reference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ConnectionPool {

    public static final Executor EXECUTOR;

    static {
        SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();
        byte[] emptyBytes = pe.c_2.a;
        // Zero core threads, an unbounded maximum and a SynchronousQueue mean each task is handed
        // to an idle thread or a new one; threads exit after 60 idle seconds.
        EXECUTOR = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                queue, new pe.d_2("OkHttp ConnectionPool", true));
    }

    /* Evicts idle connections and sleeps until the next one is due */
    public final Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                long now = System.nanoTime();
                long cleanup;
                okhttp3.internal.connection.a_2 evicted = null;
                synchronized (ConnectionPool.this) {
                    okhttp3.internal.connection.a_2 longestIdleConnection = null;
                    // Because this starts at Long.MIN_VALUE, a pass with no idle connections
                    // always takes the first branch below, so remove(null) is never reached.
                    long longestIdleDurationNs = Long.MIN_VALUE;
                    int idleConnectionCount = 0;
                    int inUseConnectionCount = 0;
                    for (okhttp3.internal.connection.a_2 connection : connections) {
                        if (pruneAndGetAllocationCount(connection, now) > 0) {
                            inUseConnectionCount++;
                            continue;
                        }
                        idleConnectionCount++;
                        long idleDurationNs = now - connection.o;
                        if (idleDurationNs > longestIdleDurationNs) {
                            longestIdleConnection = connection;
                            longestIdleDurationNs = idleDurationNs;
                        }
                    }
                    cleanup = keepAliveDurationNs;
                    // Worked example: two idle connections with the longest idle for 100 s give a
                    // wait of 300 s minus 100 s, that is 200 s.
                    if (longestIdleDurationNs < cleanup && idleConnectionCount <= maxIdleConnections) {
                        if (idleConnectionCount > 0) {
                            cleanup -= longestIdleDurationNs;
                        } else if (inUseConnectionCount <= 0) {
                            // Reached only when the pool is empty; the flag is cleared under the
                            // lock and -1 makes the loop return.
                            cleanupRunning = false;
                            cleanup = -1L;
                        }
                    } else {
                        connections.remove(longestIdleConnection);
                        evicted = longestIdleConnection;
                    }
                }
                // The evicted connection is closed outside the lock, and a zero wait makes the
                // loop check again at once, since more may be due.
                if (evicted != null) {
                    pe.c_2.f(evicted.e);
                    cleanup = 0L;
                }
                if (cleanup == -1L) {
                    return;
                }
                if (cleanup > 0) {
                    // Splits nanoseconds into the millis and sub-milli nanos that Object.wait
                    // takes; the remainder is below 1,000,000, so the int cast fits.
                    long waitMillis = cleanup / 1000000L;
                    cleanup -= waitMillis * 1000000L;
                    synchronized (ConnectionPool.this) {
                        try {
                            // wait releases the pool's monitor while sleeping, so other
                            // synchronized pool code can run meanwhile.
                            ConnectionPool.this.wait(waitMillis, (int) cleanup);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        }
    };

    public final Deque<okhttp3.internal.connection.a_2> connections = new ArrayDeque();

    public final aa.c_2 routeDatabase = new aa.c_2(1);

    public final int maxIdleConnections = 5;
    /**
     * Five minutes in nanoseconds: 300,000,000,000.
     */
    public final long keepAliveDurationNs;

    public boolean cleanupRunning;

    public ConnectionPool() {
        keepAliveDurationNs = 5L * 60L * 1000000000L;
    }

    /**
     * Prunes any leaked connections and then returns the number of remaining allocations.
     */
    public final int pruneAndGetAllocationCount(okhttp3.internal.connection.a_2 connection, long now) {
        List<Reference<re.c_2>> references = connection.n;

        // i advances only past live references; after a removal, the next element slides into slot
        // i.
        for (int i = 0; i < references.size(); ) {
            Reference<re.c_2> reference = references.get(i);

            if (reference.get() != null) {
                i++;
                continue;
            }

            // A reference whose referent is gone counts as leaked; it is cast to re.c_2.a_2 so its
            // field a can be logged with the message.
            re.c_2.a_2 exception = (re.c_2.a_2) reference;
            String message = new StringBuilder().append("A connection to ").append(connection.c.a.a).
                    append(" was leaked. Did you forget to close a response body?").toString();
            we.e_2.a.l(message, exception.a);

            references.remove(i);
            connection.k = true;

            if (references.isEmpty()) {
                // Backdating makes this connection's idle time at least the keep-alive, so the
                // current cleanup pass meets the eviction condition.
                connection.o = now - keepAliveDurationNs;
                return 0;
            }
        }

        // Count of live references left; a list that was empty from the start returns 0 without
        // backdating.
        return references.size();
    }
}
