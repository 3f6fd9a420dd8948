/*
 * Message type whose one shared default instance is created and registered with
 * GeneratedMessageBase when the class loads. dispatchDynamic answers numbered requests with that
 * instance, a fresh instance, a ValueBuilder, schema info or a flag byte.
 */
package app.analytics2;

public final class AnalyticsEventMessage extends GeneratedMessageBase<AnalyticsEventMessage, ValueBuilder> implements DefaultInstanceOwner {
    private static final AnalyticsEventMessage DEFAULT_INSTANCE;
    private int flags;
    private Object payload;
    private long timestamp;
    private int type = 0;

    static {
        AnalyticsEventMessage analyticsEventMessage = new AnalyticsEventMessage();
        DEFAULT_INSTANCE = analyticsEventMessage;
        GeneratedMessageBase.registerDefaultInstance(AnalyticsEventMessage.class, analyticsEventMessage);
    }

    @Override
    public final Object dispatchDynamic(int i, Object obj, Object obj2) {
        // The code is shifted down by one. So i=1 gives the byte 1, i=3 the RawMessageInfo, i=4 a
        // new message, i=5 a ValueBuilder, i=6 the shared default, and i=2 or any unmatched code
        // gives null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", "", ""};
                AnalyticsEventMessage defaultInstance = AnalyticsEventMessage.DEFAULT_INSTANCE;
                return new RawMessageInfo(defaultInstance, "", objArr);
            case 3:
                return new AnalyticsEventMessage();
            case 4:
                return new ValueBuilder(1);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    public static AnalyticsEventMessage getDefaultInstance2() {
        return DEFAULT_INSTANCE;
    }
}
