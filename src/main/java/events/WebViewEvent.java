/*
 * Passes a WebView and a boolean flag to WebViewFlagListener.onWebView. Neither is checked, so a
 * null webView reaches the listener.
 */
package events;

import android.webkit.WebView;

import listeners.WebViewFlagListener;

public final class WebViewEvent extends BaseEvent<WebViewFlagListener>
{
	public final WebView webView;
	public final boolean flag;

	public WebViewEvent(WebView webView, boolean flag)
	{
		super(WebViewFlagListener.class);

		this.webView = webView;
		this.flag = flag;
	}

	@Override
	public void dispatch(WebViewFlagListener listener)
	{
		listener.onWebView(webView, flag);
	}
}
