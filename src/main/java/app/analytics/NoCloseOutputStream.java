/*
 * A DataOutputStream whose close does nothing, so callers must flush it themselves, as
 * ListSerializer does.
 */
package app.analytics;

import java.io.DataOutputStream;
import java.io.OutputStream;

public final class NoCloseOutputStream extends DataOutputStream {
    public NoCloseOutputStream(OutputStream outputStream) {
        super(outputStream);
    }

    @Override
    public final void close() {
    }
}
