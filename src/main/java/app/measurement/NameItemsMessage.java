/*
 * Lite message with a name string, an int flags field and a repeated list of ItemMessage items. It
 * follows the same pattern of one registered default instance and dynamicMethod dispatch. A new
 * message starts with an empty name, flags 0 and the shared empty list.
 */
package app.measurement;

import java.util.List;

public final class NameItemsMessage extends LiteMessage<NameItemsMessage, SharedMessageBuilder> implements ReadableMessage {
    private static final NameItemsMessage DEFAULT_INSTANCE;
    private int flags;
    /**
     * Shared empty list, cast through the raw type to this element type.
     */
    private ProtoList<ItemMessage> items = (ProtoList<ItemMessage>) (ProtoList) ProtoArrayList.EMPTY;
    private String name = "";

    static {
        NameItemsMessage nameItemsMessage = new NameItemsMessage();
        DEFAULT_INSTANCE = nameItemsMessage;
        LiteMessage.registerDefaultInstance(NameItemsMessage.class, nameItemsMessage);
    }

    @Override
    public final Object dynamicMethod(int methodId, Object first, Object second) {
        // The same dispatch after subtracting one. 1 gives the byte 1, 3 gives schema info whose
        // object array ends with ItemMessage.class, 4 a new message, 5 a SharedMessageBuilder made
        // with argument 1 and 6 the default. Any other id returns null.
        switch (methodId - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                return new MessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ItemMessage.class});
            case 3:
                return new NameItemsMessage();
            case 4:
                return new SharedMessageBuilder(1);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    public static NameItemsMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final List<ItemMessage> getItems() {
        return this.items;
    }

    public final String getName() {
        return this.name;
    }
}
