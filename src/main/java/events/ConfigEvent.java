/*
 * Holds a DispatchData payload for ConfigListener.onConfig. The constructor has no null check, so
 * a null payload reaches listeners.
 */
package events;

import de.DispatchData;

import listeners.ConfigListener;

public class ConfigEvent extends BaseEvent<ConfigListener>
{
    public final DispatchData payload;

    public ConfigEvent (DispatchData payload)
    {
        super(ConfigListener.class);

        this.payload = payload;
    }

    @Override
    public void dispatch(ConfigListener listener)
    {
        listener.onConfig(payload);
    }
}
