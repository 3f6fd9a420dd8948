/*
 * Message type holding a version, flags and a label. Its shared default instance is created and
 * registered at class load and handed out by dispatchDynamic and getDefaultInstance3.
 */
package app.analytics2;

public final class AppInfoMessage extends GeneratedMessageBase<AppInfoMessage, NameValueBuilder> implements DefaultInstanceOwner {
    private static final AppInfoMessage DEFAULT_INSTANCE;
    private int flags;
    private String label = "";
    private int version;

    static {
        AppInfoMessage appInfoMessage = new AppInfoMessage();
        DEFAULT_INSTANCE = appInfoMessage;
        GeneratedMessageBase.registerDefaultInstance(AppInfoMessage.class, appInfoMessage);
    }

    @Override
    public final Object dispatchDynamic(int i, Object obj, Object obj2) {
        // After subtracting one, i=5 yields a NameValueBuilder built with 2, i=6 the shared
        // default, and unmatched codes yield null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", ""};
                AppInfoMessage defaultInstance = DEFAULT_INSTANCE;
                return new RawMessageInfo(defaultInstance, "", objArr);
            case 3:
                return new AppInfoMessage();
            case 4:
                return new NameValueBuilder(2);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    public static AppInfoMessage getDefaultInstance3() {
        return DEFAULT_INSTANCE;
    }

}
