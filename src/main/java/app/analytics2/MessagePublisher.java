/*
 * Sends event payloads through a transport, stamping each with a sender id kept in
 * SharedPreferences and a priority chosen once from the tier given at construction.
 */
package app.analytics2;

import android.content.SharedPreferences;

import java.util.UUID;

import org.checkerframework.dataflow.qual.Pure;

import delivery.SendPolicy;
import delivery.Sender;
import events.EventEnvelope;
import events.Priority;
import events.Transport;

public final class MessagePublisher {
    public final int qosLevel;
    public final String senderId;
    public final Transport<EventPayload> transport;

    public MessagePublisher(SharedPreferences analyticsPrefs, Transport<EventPayload> dataTransport, long qosTier) {
        transport = dataTransport;
        String cachedAppInstanceId = analyticsPrefs.getString("client_sender_id", null);
        // With no stored id, a random UUID is created and saved via apply, so later instances
        // reuse the same id.
        if (cachedAppInstanceId == null) {
            cachedAppInstanceId = UUID.randomUUID().toString();
            analyticsPrefs.edit().putString("client_sender_id", cachedAppInstanceId).apply();
        }
        senderId = cachedAppInstanceId;
        // Tier 0 gives level 1; any other value, negatives included, gives level 2.
        if (qosTier == 0L) qosLevel = 1;
        else qosLevel = 2;
    }

    @Pure
    public final void publish(EventPayload payload, int logSource) {
        GeneratedBuilder builder = EventPayload.newBuilder(payload);
        String id = this.senderId;
        // copy the built message before changing it
        if (builder.isBuilt) {
            builder.copyOnWrite();
            builder.isBuilt = false;
        }
        EventPayload.setSenderId((EventPayload) builder.instance, id);
        EventPayload event = (EventPayload) builder.build();

        EventEnvelope envelope;
        // Level 1 lands in case 0 and sends with VERY_LOW priority, while level 2 uses DEFAULT.
        // The log source is shifted down by one, so 3 becomes 2.
        switch (qosLevel - 1) {
            case 0: {
                envelope = new EventEnvelope<>(logSource - 1, event, Priority.VERY_LOW);
                break;
            }
            default: {
                envelope = new EventEnvelope<>(logSource - 1, event, Priority.DEFAULT);
            }
        }

        ((Sender) transport).send(envelope, SendPolicy.INSTANCE);
    }
}
