/*
 * Message type with three int fields, a nested ConfigDetails field and one shared default
 * instance, which is registered with GeneratedMessageBase when the class initializes.
 */
package app.analytics2;

public final class ClientConfig extends GeneratedMessageBase<ClientConfig, ClientConfigBuilder> implements DefaultInstanceOwner {
    private static final ClientConfig DEFAULT_INSTANCE = new ClientConfig();
    private int interval_;
    private int limit_;
    private ConfigDetails details_;
    private int counter_;

    public static ClientConfig getDefaultInstance4() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dispatchMethod(int methodToInvoke, Object arg1, Object arg2) {
        // Operations are numbered from 1: 1 gives byte 1, 3 the RawMessageInfo schema, 4 a new
        // message, 5 a new builder and 6 the default instance, while 2 and any other value give
        // null. For example, 4 becomes ordinal 3 and returns new ClientConfig().
        int ordinal = methodToInvoke - 1;
        if (ordinal != 0) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    if (ordinal != 4) {
                        if (ordinal != 5) {
                            return null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new ClientConfigBuilder(1);
                }
                return new ClientConfig();
            }
            Object[] objects = new Object[]{"", "", ProtoFieldType.INSTANCE, "", ""};
            return new RawMessageInfo(DEFAULT_INSTANCE, "", objects);
        }
        return (byte) 1;
    }

    static {
        GeneratedMessageBase.registerDefaultInstance(ClientConfig.class, DEFAULT_INSTANCE);
    }

}
