/*
 * Base for typed events: each subclass records the listener interface it targets and implements
 * dispatch to call that listener.
 */
package events;

import java.util.EventListener;

public abstract class BaseEvent<T extends EventListener>
{
	public final Class<T> listenerType;

	public BaseEvent(Class<T> listenerType)
	{
		this.listenerType = listenerType;

		if (listenerType == null)
		{
			throw new IllegalArgumentException();
		}
	}

	public abstract void dispatch(T listener);
}
