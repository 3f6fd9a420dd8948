package app.callbacks;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.util.ListenerSet;

/**
 * What first and second hold depends on the method called and on kind.
 */
public final class EventInvoker implements ListenerSet.Event {

	public final int kind;
	public final Object first;
	public final Object second;

	public EventInvoker(Object first, Object second, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
	}

	// Whether any stored event belongs to the given transport context (SQLiteEventStore.Function,
	// package-private, over the database). The store's public hasPendingEventsFor runs the same
	// "SELECT 1 FROM events WHERE context_id = ? LIMIT 1" query for the context's row.
	public Object apply(Object db) {
		SQLiteEventStore store = (SQLiteEventStore) first;
		TransportContext currentBuilder = (TransportContext) second;
		return store.hasPendingEventsFor(currentBuilder);
	}

	@Override
	public void invoke(Object listener) {
		// Kind 1 expects an Exception as second. Any other kind expects DecoderCounters.
		switch (kind) {
			case 1:
				((AnalyticsListener) listener).onAudioSinkError((AnalyticsListener.EventTime) first, (Exception) second);
				return;
			default:
				((AnalyticsListener) listener).onAudioDisabled((AnalyticsListener.EventTime) first, (DecoderCounters) second);
				return;
		}
	}
}
