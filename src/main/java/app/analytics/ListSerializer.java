/*
 * Serializes a list as a 4-byte big-endian count followed by each element, which the delegate
 * writes to the same stream, and reads it back in that order. The count goes through the NoClose
 * stream wrappers, so typed int access never closes the caller's stream.
 */
package app.analytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ListSerializer<T> implements StreamSerializer<List<T>> {
    public StreamSerializer<T> delegate;

    public ListSerializer(StreamSerializer<T> streamSerializer) {
        this.delegate = streamSerializer;
    }

    @Override
    public final void write(OutputStream outputStream, List<T> list) throws IOException {
        if (outputStream != null) {
            NoCloseOutputStream noCloseOutputStream = new NoCloseOutputStream(outputStream);
            int i = 0;
            // A null list is written with count 0, so it reads back as an empty list, not null.
            int size = list != null ? list.size() : 0;
            noCloseOutputStream.writeInt(size);
            while (i < size) {
                this.delegate.write(outputStream, list.get(i));
                i++;
            }
            noCloseOutputStream.flush();
        }
    }

    @Override
    public final List<T> read(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        int readInt = new NoCloseInputStream(inputStream).readInt();
        // A negative count read from corrupt data makes the ArrayList constructor throw
        // IllegalArgumentException.
        ArrayList<T> arrayList = new ArrayList<>(readInt);
        for (int i = 0; i < readInt; i++) {
            T read = this.delegate.read(inputStream);
            // The delegate must return non-null for every counted element; a null aborts the whole
            // read.
            if (read != null) {
                arrayList.add(read);
            } else {
                throw new IOException("Missing record.");
            }
        }
        return arrayList;
    }
}
