/*
 * Readable message that reports its serialized size, converts itself to a byte sequence and
 * creates builders.
 */
package app.measurement;

public interface ContainingTypeDescriptor extends ReadableMessage {
    AbstractMessageBuilder toBuilder();

    ByteSequence toByteSequence();

    int getSerializedSize();

    AbstractMessageBuilder newBuilderForType();
}
