/*
 * Adapts UnknownFields for the schema layer. It reads and replaces a LiteMessage's unknownFields,
 * sizes them in normal or message-set form, and merges two sets by concatenation. It also stores
 * varints, marks sets immutable and writes them out.
 */
package app.measurement;

import java.util.Arrays;

public final class LiteUnknownFieldsSchema extends UnknownFieldsSchemaBase {
    @Override // measurement.UnknownFieldsSchemaBase
    public final int getSerializedSize(Object message) {
        return ((UnknownFields) message).getSerializedSize();
    }

    @Override // measurement.UnknownFieldsSchemaBase
    public final int getSerializedSizeAsMessageSet(Object message) {
        UnknownFields fields = (UnknownFields) message;
        // A cached size of -1 means not yet computed. The result is stored in
        // memoizedSerializedSize, so later calls skip the loop.
        int size = fields.memoizedSerializedSize;
        if (size == -1) {
            size = 0;
            for (int index = 0; index < fields.count; index++) {
                int tag = fields.tags[index];
                // Each stored object is cast to ByteSequence. An entry holding any other type,
                // such as a Long added by addVarint, throws ClassCastException here.
                ByteSequence bytes = (ByteSequence) fields.objects[index];
                int itemTagSize = VarintEncoder.computeUInt32Size(8);
                int length = bytes.size();
                // Each entry adds the varint sizes of 24, the field number (tag >>> 3) and 16,
                // twice the size of 8, a length prefix, and the bytes themselves. For example, tag
                // 80 (field 10) with 5 bytes gives 1 + 1 + 1 + 2 + 1 + 5 = 11.
                size += VarintEncoder.computeUInt32Size(24) + (VarintEncoder.computeUInt32Size(tag >>> 3) + VarintEncoder.computeUInt32Size(16) + (itemTagSize + itemTagSize)) + VarintEncoder.computeUInt32Size(length) + length;
            }
            fields.memoizedSerializedSize = size;
        }
        return size;
    }

    @Override // measurement.UnknownFieldsSchemaBase
    public final Object getFromMessage(Object message) {
        return ((LiteMessage) message).unknownFields;
    }

    @Override // measurement.UnknownFieldsSchemaBase
    public final Object merge(Object target, Object source) {
        UnknownFields empty = UnknownFields.DEFAULT_INSTANCE;
        UnknownFields other = (UnknownFields) source;
        // An empty source returns the target object itself, not a copy.
        if (other.equals(empty)) {
            return target;
        }
        UnknownFields base = (UnknownFields) target;
        // Otherwise a new set holds the target's entries followed by the source's. For example, 2
        // plus 3 entries give 5, with the source tags at indexes 2 to 4. Both inputs stay
        // unchanged because their arrays are copied.
        int count = base.count + other.count;
        int[] tags = Arrays.copyOf(base.tags, count);
        System.arraycopy(other.tags, 0, tags, base.count, other.count);
        Object[] objects = Arrays.copyOf(base.objects, count);
        System.arraycopy(other.objects, 0, objects, base.count, other.count);
        return new UnknownFields(count, tags, objects, true);
    }

    @Override // measurement.UnknownFieldsSchemaBase
    public final Object newBuilder() {
        return UnknownFields.newInstance();
    }

    /**
     * addVarint stores the value boxed as a Long under tag number << 3, which is wire type 0. For
     * example, field 5 gives tag 40.
     */
    @Override // measurement.UnknownFieldsSchemaBase
    public final void addVarint(Object fields, int number, long value) {
        ((UnknownFields) fields).storeField(number << 3, Long.valueOf(value));
    }

    /**
     * makeImmutable clears isMutable on the message's own unknownFields, so the message must
     * already hold a non-null set.
     */
    @Override // measurement.UnknownFieldsSchemaBase
    public final void makeImmutable(Object message) {
        ((LiteMessage) message).unknownFields.isMutable = false;
    }

    @Override // measurement.UnknownFieldsSchemaBase
    public final void setToMessage(Object message, Object fields) {
        ((LiteMessage) message).unknownFields = (UnknownFields) fields;
    }

    @Override // measurement.UnknownFieldsSchemaBase
    public final void writeTo(Object fields, FieldWriter writer) {
        ((UnknownFields) fields).writeTo(writer);
    }
}
