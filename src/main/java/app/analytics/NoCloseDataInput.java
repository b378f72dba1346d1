/*
 * A DataInputStream whose close does nothing, leaving the wrapped stream open for its owner.
 */
package app.analytics;

import java.io.DataInputStream;
import java.io.InputStream;

public final class NoCloseDataInput extends DataInputStream {
    public NoCloseDataInput(SenderBlock.SenderBlockSerializer outer, InputStream in) {
        super(in);
    }

    @Override
    public final void close() {
    }
}
