/*
 * Holds a block of bytes under a random UUID and defines how blocks are written to and read from
 * streams. createBlockCache maps an id to a file in the app's private files area and pairs it with
 * a factory whose int argument becomes the SenderBlockSerializer's length width.
 */
package app.analytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class SenderBlock {
    public String uuid = null;
    public byte[] data = null;

    public SenderBlock() {
    }

    public SenderBlock(byte unused) {
    }

    /**
     * Each block built from data gets a fresh random UUID; the other constructors leave both
     * fields null.
     */
    public SenderBlock(byte[] blockData) {
        uuid = UUID.randomUUID().toString();
        data = blockData;
    }

    /**
     * A file name is the fixed prefix followed by the given id; a null id yields the prefix plus
     * "null".
     */
    public static String blockName(String str) {
        return ".yflurrydatasenderblock." + str;
    }

    public static androidx.appcompat.widget.m_2 createBlockCache(String uuid) {
        File fileStreamPath = AppContext.context.getFileStreamPath(blockName(uuid));
        SerializerFactory<SenderBlock> elementFactory = new SerializerFactory<SenderBlock>() {
            @Override
            public StreamSerializer<SenderBlock> create(int i) {
                return new SenderBlockSerializer(i);
            }
        };
        return new androidx.appcompat.widget.m_2(fileStreamPath, ".yflurrydatasenderblock.", 2, elementFactory);
    }

    public static final class SenderBlockSerializer implements StreamSerializer {
        /**
         * A value of 1 selects a two-byte length; any other value selects a four-byte length.
         */
        public int lengthWidth = 1;

        public SenderBlockSerializer(int i) {
            lengthWidth = i;
        }

        @Override
        public final void write(OutputStream outputStream, Object obj) throws IOException {
            SenderBlock block = (SenderBlock) obj;
            if (outputStream == null || block == null) {
                return;
            }

            DataOutputStream out = new NoCloseDataOutput(this, outputStream);

            // The layout is length, then the data bytes, then a two-byte zero. For example, 3
            // bytes at width 1 take 2 + 3 + 2 = 7 bytes on the stream.
            int length = block.data.length;
            if (lengthWidth == 1) {
                out.writeShort(length);
            } else {
                out.writeInt(length);
            }

            out.write(block.data);

            out.writeShort(0);
            out.flush();
        }

        @Override
        public final Object read(InputStream inputStream) throws IOException {
            if (inputStream == null) {
                return null;
            }

            DataInputStream in = new NoCloseDataInput(this, inputStream);

            SenderBlock block = new SenderBlock((byte) 0);

            int length = 0;
            if (lengthWidth == 1) {
                length = in.readShort();
            } else {
                length = in.readInt();
            }
            // A zero length is treated as no block and returns null, leaving the trailing zero
            // short unread.
            if (length == 0) {
                return null;
            }

            block.data = new byte[length];
            in.readFully(block.data);

            // trailing zero short written after the block data
            in.readUnsignedShort();

            return block;
        }
    }
}
