/*
 * Lite message that holds a repeated list of NameItemsMessage entries. One default instance is
 * built when the class loads and registered with LiteMessage. The generic message code reaches
 * that default, fresh instances, builders and schema info through dynamicMethod.
 */
package app.measurement;

import java.util.List;

public final class ItemListMessage extends LiteMessage<ItemListMessage, ItemListBuilder> implements ReadableMessage {
    private static final ItemListMessage DEFAULT_INSTANCE;
    private ProtoList<NameItemsMessage> entries;

    static {
        ItemListMessage itemListMessage = new ItemListMessage();
        DEFAULT_INSTANCE = itemListMessage;
        LiteMessage.registerDefaultInstance(ItemListMessage.class, itemListMessage);
    }

    public ItemListMessage() {
        // Starts from the shared empty list, cast through the raw type because that list is not
        // typed for this element.
        this.entries = (ProtoList<NameItemsMessage>) (ProtoList) ProtoArrayList.EMPTY;
    }

    @Override
    public final Object dynamicMethod(int methodId, Object first, Object second) {
        // methodId is shifted down by one. So 1 returns the byte 1, 3 returns schema info naming
        // NameItemsMessage as the element class, 4 a new message, 5 a new ItemListBuilder and 6
        // the default instance. A value of 2 or any other id returns null.
        switch (methodId - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                return new MessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", NameItemsMessage.class});
            case 3:
                return new ItemListMessage();
            case 4:
                return new ItemListBuilder();
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    public final List<NameItemsMessage> getEntries() {
        return this.entries;
    }

    public final int getEntriesCount() {
        return this.entries.size();
    }

    public static ItemListMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ItemListMessage getInstance() {
        return DEFAULT_INSTANCE;
    }
}
