/*
 * Pairs an error message with its Throwable and delivers both to ErrorListener.onError. Both are
 * required: a null in either makes the constructor throw IllegalArgumentException.
 */
package events;

import listeners.ErrorListener;

public class ErrorEvent extends BaseEvent<ErrorListener>
{
	public final String message;
	public final Throwable cause;

	public ErrorEvent(String message, Throwable cause)
	{
		super(ErrorListener.class);

		this.message = message;
		this.cause = cause;

		if (message == null || cause == null)
		{
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void dispatch(ErrorListener listener)
	{
		listener.onError(message, cause);
	}
}
