/*
 * Carries an Activity to an ActivityListener's onActivity when dispatched. A null activity makes
 * the constructor throw IllegalArgumentException.
 */
package events;

import android.app.Activity;

import listeners.ActivityListener;

public class ActivityEvent extends BaseEvent<ActivityListener>
{
	public final Activity activity;

	public ActivityEvent(Activity activity)
	{
		super(ActivityListener.class);

		this.activity = activity;

		if (activity == null)
		{
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void dispatch(ActivityListener listener)
	{
		listener.onActivity(activity);
	}
}
