/*
 * Carries a required DispatchData payload to PayloadListener.onPayload. A null payload makes the
 * constructor throw, so listeners always receive a non-null payload.
 */
package events;

import de.DispatchData;

import listeners.PayloadListener;

public class PayloadEvent extends BaseEvent<PayloadListener>
{
	public final DispatchData payload;

	public PayloadEvent(DispatchData payload)
	{
		super(PayloadListener.class);

		this.payload = payload;

		if (payload == null)
		{
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void dispatch(PayloadListener listener)
	{
		listener.onPayload(payload);
	}
}
