/*
 * A DataOutputStream whose close does nothing, so the wrapped stream stays open for further
 * writes.
 */
package app.analytics;

import java.io.DataOutputStream;
import java.io.OutputStream;

public final class NoCloseDataOutput extends DataOutputStream {
    public NoCloseDataOutput(SenderBlock.SenderBlockSerializer outer, OutputStream out) {
        super(out);
    }

    @Override
    public final void close() {
    }
}
