/*
 * Message type with four int fields and one shared default instance, registered with
 * GeneratedMessageBase in the static block that runs after DEFAULT_INSTANCE is assigned.
 */
package app.analytics2;

import constants.ColorConstants;

public final class ClientSettings extends GeneratedMessageBase<ClientSettings, ClientSettingsBuilder> implements DefaultInstanceOwner {
    private static final ClientSettings DEFAULT_INSTANCE = new ClientSettings();
    private int timeout_;
    private int retries_;
    private int flags_;
    private int batchSize_;

    public static ClientSettings getDefaultInstance5() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dispatchMethod(int methodToInvoke, Object arg1, Object arg2) {
        // Subtracting 1 maps operation 1 to byte 1, 3 to the RawMessageInfo schema, 4 to a new
        // message, 5 to a new builder and 6 to the default instance; 2 or any other value yields
        // null. For example, 5 becomes ordinal 4.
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
                    return new ClientSettingsBuilder(2);
                }
                return new ClientSettings();
            }
            Object[] objects = new Object[]{"", "", "", ColorConstants.INSTANCE, ""};
            return new RawMessageInfo(DEFAULT_INSTANCE, "", objects);
        }
        return (byte) 1;
    }

    static {
        GeneratedMessageBase.registerDefaultInstance(ClientSettings.class, DEFAULT_INSTANCE);
    }

}
