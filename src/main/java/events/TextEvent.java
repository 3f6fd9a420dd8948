/*
 * Delivers a text together with a boolean flag to TextListener.onText.
 */
package events;

import android.text.TextUtils;

import listeners.TextListener;

public class TextEvent extends BaseEvent<TextListener>
{
	public final String text;
	public final boolean flag;

	public TextEvent(String text, boolean flag)
	{
		super(TextListener.class);

		// Empty text becomes null, so listeners get null or a non-empty string; "" turns into
		// null.
		this.text = TextUtils.isEmpty(text) ? null : text;
		this.flag = flag;
	}

	@Override
	public void dispatch(TextListener listener)
	{
		listener.onText(text, flag);
	}
}
