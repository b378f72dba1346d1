package app.connection;

import java.io.Closeable;

/**
 * close() passes getSource() to Util.closeQuietly; subclasses supply only the source and the timestamp.
 */
public abstract class IdleResource implements Closeable {

    @Override
    public void close() {
        okhttp3.internal.Util.closeQuietly(getSource());
    }

    public abstract long getIdleAtNanos();

    public abstract okio.BufferedSource getSource();

}
