/*
 * Carries a DispatchData payload, not checked for null, to StateListener.onState when dispatched.
 */
package events;

import de.DispatchData;

import listeners.StateListener;

public final class StateEvent extends BaseEvent<StateListener>
{
	public final DispatchData payload;

	public StateEvent(DispatchData payload)
	{
		super(StateListener.class);

		this.payload = payload;
	}

	@Override
	public void dispatch(StateListener listener)
	{
		listener.onState(payload);
	}
}
