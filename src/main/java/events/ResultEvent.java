/*
 * Forwards a CodecHelper item, null allowed, to ResultListener.onResult when dispatched.
 */
package events;

import codec.CodecHelper;

import listeners.ResultListener;

public class ResultEvent extends BaseEvent<ResultListener>
{
	public final CodecHelper item;

	public ResultEvent(CodecHelper item)
	{
		super(ResultListener.class);

		this.item = item;
	}

	@Override
	public void dispatch(ResultListener listener)
	{
		listener.onResult(item);
	}
}
