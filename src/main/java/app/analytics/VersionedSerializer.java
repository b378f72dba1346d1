/*
 * Wraps another serializer with a header made of a UTF signature and an int version. write emits
 * the header and then uses the factory's serializer for its own version. read checks the signature
 * and then uses the factory's serializer for the version found in the stream, so data written
 * under an older version is decoded by that version's serializer.
 */
package app.analytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VersionedSerializer<T> implements StreamSerializer<T> {
    public final String signature;
    public final int version;
    public final SerializerFactory<T> elementFactory;

    public VersionedSerializer(String str, int i, SerializerFactory<T> serializerFactory) {
        this.signature = str;
        this.version = i;
        this.elementFactory = serializerFactory;
    }

    @Override
    public final void write(OutputStream out, T t) throws IOException {
        if (out == null || this.elementFactory == null) {
            return;
        }
        // close is a no-op so that the element serializer cannot close the caller's stream.
        DataOutputStream dataOut = new DataOutputStream(out) {
            @Override
            public final void close() {
            }
        };

        dataOut.writeUTF(this.signature);
        dataOut.writeInt(this.version);
        this.elementFactory.create(this.version).write(dataOut, t);
        dataOut.flush();
    }

    @Override
    public final T read(InputStream in) throws IOException {
        if (in == null || this.elementFactory == null) {
            return null;
        }
        DataInputStream dataIn = new DataInputStream(in) {
            @Override
            public final void close() {
            }
        };

        String readUTF = dataIn.readUTF();
        // A mismatched signature fails with an IOException instead of returning null.
        if (!this.signature.equals(readUTF)) {
            throw new IOException("Signature: " + readUTF + " is invalid");
        }
        // For example, a stream written with version 1 and read by an instance built with version
        // 2 still uses create(1).
        return this.elementFactory.create(dataIn.readInt()).read(dataIn);
    }
}
