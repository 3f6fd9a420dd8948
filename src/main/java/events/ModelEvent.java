/*
 * Carries a DispatchData payload to ModelListener.onModel. The payload is stored as given, with no
 * null check.
 */
package events;

import de.DispatchData;

import listeners.ModelListener;

public class ModelEvent extends BaseEvent<ModelListener>
{
	public final DispatchData payload;

	public ModelEvent(DispatchData payload)
	{
		super(ModelListener.class);

		this.payload = payload;
	}

	@Override
	public void dispatch(ModelListener listener)
	{
		listener.onModel(payload);
	}
}
