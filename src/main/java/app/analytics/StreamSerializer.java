/*
 * Writes one object to an OutputStream and reads one back; SenderBlockSerializer and
 * VersionedSerializer do nothing or return null when given a null stream.
 */
package app.analytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamSerializer<ObjectType> {
    void write(OutputStream out, ObjectType obj) throws IOException;

    ObjectType read(InputStream in) throws IOException;
}
