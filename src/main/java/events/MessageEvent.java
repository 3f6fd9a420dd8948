/*
 * Delivers a text string unchanged, null included, to MessageListener.onMessage on dispatch.
 */
package events;

import listeners.MessageListener;

public final class MessageEvent extends BaseEvent<MessageListener>
{
	public final String text;

	public MessageEvent (String text)
	{
		super (MessageListener.class);

		this.text = text;
	}

	@Override
	public void dispatch(MessageListener listener)
	{
		listener.onMessage (text);
	}
}
