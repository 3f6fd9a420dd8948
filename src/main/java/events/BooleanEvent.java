/*
 * Wraps one boolean and hands it, true or false, to BooleanListener.onFlag on dispatch.
 */
package events;

import listeners.BooleanListener;

public final class BooleanEvent extends BaseEvent<BooleanListener>
{
	public final boolean flag;

	public BooleanEvent(boolean flag)
	{
		super(BooleanListener.class);

		this.flag = flag;
	}

	@Override
	public void dispatch(BooleanListener listener)
	{
		listener.onFlag(flag);
	}
}
