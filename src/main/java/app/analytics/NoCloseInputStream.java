/*
 * A DataInputStream with a no-op close, so discarding it never closes the wrapped stream.
 */
package app.analytics;

import java.io.DataInputStream;
import java.io.InputStream;

public final class NoCloseInputStream extends DataInputStream {
    public NoCloseInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public final void close() {
    }
}
