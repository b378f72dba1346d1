/*
 * Produces list serializers for ItemData; the store and the requested version are both ignored, so
 * every call returns an equivalent ListSerializer over ItemDataSerializer.
 */
package app.analytics;

import java.util.List;

public final class ListSerializerFactory implements SerializerFactory<List<ItemData>> {
    public ListSerializerFactory(ItemStore store) {
    }

    @Override
    public final StreamSerializer<List<ItemData>> create(int i) {
        return new ListSerializer<>(new ItemData.ItemDataSerializer());
    }
}
