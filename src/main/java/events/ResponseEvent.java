/*
 * Bundles a response's url, method, status code, header map and body bytes, and passes all five to
 * ResponseListener.onResponse.
 */
package events;

import listeners.ResponseListener;

import java.util.List;
import java.util.Map;

public class ResponseEvent extends BaseEvent<ResponseListener>
{
	public final String url;
	public final String method;
	public final int code;
	public final Map<String, List<String>> headers;
	public final byte[] body;

	public ResponseEvent(String url, String method, int code, Map<String, List<String>> headers, byte[] body)
	{
		super(ResponseListener.class);

		this.url = url;
		this.method = method;
		this.code = code;
		this.headers = headers;
		this.body = body;

		// Rejects any null reference and a code of exactly 0; negative and other nonzero codes
		// pass. Headers and body are kept as the same references.
		if (url == null || method == null || code == 0 || headers == null || body == null)
		{
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void dispatch(ResponseListener listener)
	{
		listener.onResponse(url, method, code, headers, body);
	}
}
