package app.callbacks;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.util.ListenerSet;

import app.events.EventBuilder;
import app.mappers.CursorMapper;

/**
 * What first and second hold depends on the method called and on kind.
 */
public final class EventInvoker implements EventStore.Query, ListenerSet.Event {

	public final int kind;
	public final Object first;
	public final Object second;

	public EventInvoker(Object first, Object second, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
	}

	// Whether any stored event belongs to the context of the given builder.
	@Override
	public Object apply(Object db) {
		EventStore store = (EventStore) first;
		EventBuilder currentBuilder = (EventBuilder) second;
		Long contextId = store.getContextId((SQLiteDatabase) db, currentBuilder);
		// With no context row, the events table is not queried.
		if (contextId == null) {
			return Boolean.FALSE;
		}
		// LIMIT 1 stops at the first match. The id is passed as a bound argument.
		return (Boolean)
				EventStore.withCursor(
						store.getDatabase()
								.rawQuery(
										"SELECT 1 FROM events WHERE context_id = ? LIMIT 1",
										new String[] {contextId.toString()}),
						CursorMapper.HAS_ROWS);
	}

	@Override
	public void invoke(Object listener) {
		// Kind 1 expects an Exception as second. Any other kind expects DecoderCounters.
		switch (kind) {
			case 1:
				AnalyticsCollector.c((AnalyticsListener.EventTime) first, (Exception) second, (AnalyticsListener) listener);
				return;
			default:
				AnalyticsCollector.j((AnalyticsListener.EventTime) first, (DecoderCounters) second, (AnalyticsListener) listener);
				return;
		}
	}
}
