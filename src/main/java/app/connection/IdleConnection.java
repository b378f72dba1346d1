package app.connection;

import okhttp3.j_2;

/**
 * Holds a route, an idle timestamp in nanoseconds and a source. close() is inherited and acts on
 * that source.
 */
public final class IdleConnection extends IdleResource {

    public final j_2 route;

    public final long idleAtNanos;

    public final ze.g_2 source;

    public IdleConnection(j_2 route, long idleAtNanos, ze.g_2 source) {
        this.route = route;
        this.idleAtNanos = idleAtNanos;
        this.source = source;
    }

    @Override
    public long getIdleAtNanos() {
        return idleAtNanos;
    }

    @Override
    public ze.g_2 getSource() {
        return source;
    }
}
