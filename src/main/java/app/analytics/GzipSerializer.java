/*
 * Decorator that gzip-compresses whatever a delegate StreamSerializer writes and decompresses the
 * stream before the delegate reads it. A null stream makes write do nothing and read return null.
 * On both paths the gzip wrapper is passed to SdkUtils.closeQuietly in a finally block.
 */
package app.analytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipSerializer<ObjectType> implements StreamSerializer<ObjectType> {
    public final StreamSerializer<ObjectType> delegate;

    public GzipSerializer(StreamSerializer<ObjectType> streamSerializer) {
        this.delegate = streamSerializer;
    }

    @Override
    public final void write(OutputStream outputStream, ObjectType value) throws IOException {
        if (outputStream != null) {
            GZIPOutputStream gzipStream = null;
            try {
                // The GZIPOutputStream constructor writes the gzip header at once, so a null value
                // or delegate still leaves a header on the stream.
                gzipStream = new GZIPOutputStream(outputStream);
                if (!(this.delegate == null || value == null)) {
                    this.delegate.write(gzipStream, value);
                }
            } finally {
                SdkUtils.closeQuietly(gzipStream);
            }
        }
    }

    @Override
    public final ObjectType read(InputStream inputStream) throws IOException {
        if (inputStream != null) {
            GZIPInputStream gzipStream = null;
            try {
                // The GZIPInputStream constructor reads and checks the header, and throws an
                // IOException if the data is not gzip.
                gzipStream = new GZIPInputStream(inputStream);
                if (this.delegate != null) {
                    return this.delegate.read(gzipStream);
                }
                return null;
            } finally {
                SdkUtils.closeQuietly(gzipStream);
            }
        } else {
            return null;
        }
    }
}
