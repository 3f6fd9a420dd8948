/*
 * Carries a PublishSettings object to SettingsListener.onSettings. A null argument makes the
 * constructor throw IllegalArgumentException, so dispatch never passes null.
 */
package events;

import com.tealium.internal.data.PublishSettings;

import listeners.SettingsListener;

public class SettingsEvent extends BaseEvent<SettingsListener>
{
	public final PublishSettings settings;

	public SettingsEvent(PublishSettings settings)
	{
		super(SettingsListener.class);

		this.settings = settings;

		if (settings == null)
		{
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void dispatch(SettingsListener listener)
	{
		listener.onSettings(settings);
	}
}
