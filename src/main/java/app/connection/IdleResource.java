package app.connection;

import java.io.Closeable;

/**
 * close() passes getSource() to pe.c_2.e; subclasses supply only the source and the timestamp.
 */
public abstract class IdleResource implements Closeable {

    @Override
    public void close() {
        pe.c_2.e(getSource());
    }

    public abstract long getIdleAtNanos();

    public abstract ze.g_2 getSource();

}
