/*
 * One raw-typed event serves two listener types: an Activity goes to ViewListener.onView, a
 * WebView to WebViewListener.onWebView.
 */
package events;

import android.app.Activity;
import android.webkit.WebView;

import listeners.ViewListener;
import listeners.WebViewListener;

import java.util.EventListener;

public class ViewEvent extends BaseEvent
{
	public final Object target;
	/**
	 * Chooses the cast in dispatch and must agree with the listenerType passed to super.
	 */
	public final int kind; //0: activity, 1: webView

	/**
	 * Unlike the WebView constructor, this one accepts a null activity.
	 */
	public ViewEvent(Activity activity)
	{
		super(ViewListener.class);

		this.target = activity;
		this.kind = 0;
	}
    public ViewEvent(WebView webView)
    {
		super(WebViewListener.class);

		this.target = webView;
		this.kind = 1;

		if (webView == null)
		{
			throw new IllegalArgumentException();
        }
    }

    @Override
	public void dispatch(EventListener listener)
	{
        switch (kind)
        {
            case 0:
                ((ViewListener)listener).onView((Activity)target);
                break;
            // Any kind other than 0 is treated as a WebView.
            default:
                ((WebViewListener)listener).onWebView((WebView)target);
        }
	}
}
