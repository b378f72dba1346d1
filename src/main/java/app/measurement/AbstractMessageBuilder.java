/*
 * Empty cloneable, readable base class whose type parameters tie each builder type to its message
 * type.
 */
package app.measurement;

public abstract class AbstractMessageBuilder<MessageType extends BaseMessage<MessageType, BuilderType>, BuilderType extends AbstractMessageBuilder<MessageType, BuilderType>> implements Cloneable, ReadableMessage {
}
