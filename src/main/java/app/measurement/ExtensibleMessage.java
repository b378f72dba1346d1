/*
 * Abstract lite message that keeps an extension set in the public extensions field alongside its
 * regular fields.
 */
package app.measurement;

public abstract class ExtensibleMessage<MessageType extends ExtensibleMessage<MessageType, BuilderType>, BuilderType> extends LiteMessage<MessageType, BuilderType> implements ReadableMessage {
    public ExtensionSet extensions;

    public ExtensibleMessage() {
        int defaultState = ExtensionSet.DEFAULT_STATE;
        throw null;
    }
}
