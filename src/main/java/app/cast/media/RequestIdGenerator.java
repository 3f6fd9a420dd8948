/*
 * Seeds a per-session request counter with a random multiple of 10000 and holds an optional media
 * listener.
 */
package app.cast.media;

import java.util.concurrent.atomic.AtomicLong;

import app.cast.CastUtils;
import app.cast.RequestIdProvider;
import app.cast.core.MediaListener;

public final class RequestIdGenerator implements RequestIdProvider 
{
	public final DownloadCardModel session;
    public final AtomicLong requestCounter;
	public MediaListener listener;

    public RequestIdGenerator(final DownloadCardModel session) {
        this.session = session;
		
		final long seed = CastUtils.random.nextLong();
        // Masking keeps 16 random bits, so the counter starts at 10000 times a value from 0 to
        // 65535, e.g. 0x1234 (4660) gives 46,600,000.
        requestCounter = new AtomicLong(10000L * (seed & 0xFFFFL));
    }
}
