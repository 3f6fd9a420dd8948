/*
 * Empty abstract builder base; subclasses must implement getDefaultInstance from
 * DefaultInstanceOwner.
 */
package app.analytics2;

public abstract class MessageBuilder<MessageType extends AbstractMessage<MessageType, BuilderType>, BuilderType extends MessageBuilder<MessageType, BuilderType>> implements Cloneable, DefaultInstanceOwner {
}
