/*
 * Immutable IdleResource that returns the MediaType, timestamp and buffered source passed to its
 * constructor; the inherited close() closes that source quietly.
 */
package app.connection;

import okhttp3.MediaType;

public final class IdleConnection extends IdleResource {

    public final MediaType route;

    public final long idleAtNanos;

    public final okio.BufferedSource source;

    public IdleConnection(MediaType route, long idleAtNanos, okio.BufferedSource source) {
        this.route = route;
        this.idleAtNanos = idleAtNanos;
        this.source = source;
    }

    @Override
    public long getIdleAtNanos() {
        return idleAtNanos;
    }

    @Override
    public okio.BufferedSource getSource() {
        return source;
    }
}
