package events;

import analytics.AnalyticsHelper;

import listeners.ModelListener;

/**
 * Delivers the payload to ModelListener.onModel; a null payload is not rejected.
 */
public class ModelEvent extends BaseEvent<ModelListener>
{
	public final AnalyticsHelper payload;

	public ModelEvent(AnalyticsHelper payload)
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
