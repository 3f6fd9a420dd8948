package app.events;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import com.facebook.appevents.AccessTokenAppIdPair;
import com.facebook.appevents.AppEvent;

/**
 * Serialization goes through SerializedEvents via writeReplace and comes back through readResolve,
 * so the stream holds the proxy, not this class.
 */
public final class AppEventStore implements Serializable {
    /**
     * Must stay equal to the value used for streams already written, or they can no longer be
     * read.
     */
    private static final long serialVersionUID = 20160629001L;

    public final HashMap<AccessTokenAppIdPair, List<AppEvent>> appEvents;

    public AppEventStore() {
        this.appEvents = new HashMap();
    }

    /**
     * Copies the entries into a new map, so later puts on the argument don't show here. The lists
     * themselves are shared.
     */
    public AppEventStore(HashMap<AccessTokenAppIdPair, List<AppEvent>> appEventMap) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(appEventMap, "appEventMap");
        this.appEvents = new HashMap();
        this.appEvents.putAll(appEventMap);
    }

    /**
     * Returns null when CrashShieldHandler.isObjectCrashing(this) is true or construction fails, and that null is written in
     * place of the store.
     */
    private final java.lang.Object writeReplace() throws ObjectStreamException {
        if (com.facebook.internal.instrument.crashshield.CrashShieldHandler.isObjectCrashing(this)) {
            return null;
        } else {
            try {
                return new SerializedEvents(this.appEvents);
            } catch (Throwable e) {
                com.facebook.internal.instrument.crashshield.CrashShieldHandler.handleThrowable(e, this);
                return null;
            }
        }
    }

    public final void addEvents(AccessTokenAppIdPair eventKey, List<AppEvent> events) {
        if (!com.facebook.internal.instrument.crashshield.CrashShieldHandler.isObjectCrashing(this)) {
            try {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(events, "appEvents");
                // A new key stores a mutable copy of events. For a known key the events are appended to
                // the existing list in place, and they are dropped if that list is null.
                if (!this.appEvents.containsKey(eventKey)) {
                    this.appEvents.put(eventKey, kotlin.collections.CollectionsKt.toMutableList(events));
                } else {
                    List<AppEvent> existing = this.appEvents.get(eventKey);
                    if (existing != null) {
                        existing.addAll(events);
                    }
                }
            } catch (Throwable e) {
                // Throwables are handed to CrashShieldHandler.handleThrowable instead of propagating to the caller.
                com.facebook.internal.instrument.crashshield.CrashShieldHandler.handleThrowable(e, this);
            }

        }
    }

    public static final class SerializedEvents implements Serializable {
        private static final long serialVersionUID = 20160629001L;

        public final HashMap<AccessTokenAppIdPair, List<AppEvent>> proxyEvents;

        public SerializedEvents(HashMap<AccessTokenAppIdPair, List<AppEvent>> proxyEvents) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(proxyEvents, "proxyEvents");
            // Holds the same map reference, not a copy.
            this.proxyEvents = proxyEvents;
        }

        /**
         * Rebuilds the store through the copying constructor.
         */
        private final java.lang.Object readResolve() throws ObjectStreamException {
            return new AppEventStore(this.proxyEvents);
        }
    }
}
