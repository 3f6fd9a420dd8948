// Stand-in for the Tealium library's trace event (com.tealium:library, not served), under the name the app's code uses.
package events;

import listeners.TraceListener;

/** Joins (an id) or leaves (null) a trace. */
public class TraceEvent extends BaseEvent<TraceListener> {
    public final String traceId;
    public final boolean leave;

    public TraceEvent(String traceId, boolean leave) {
        super(TraceListener.class);
        this.traceId = traceId;
        this.leave = leave;
    }

    @Override
    public void dispatch(TraceListener listener) {
        listener.onTrace(traceId, leave);
    }
}
