package fabric;

import android.app.Application;

import java.lang.reflect.Constructor;

/**
 * Holder of the app's crash-reporting (Fabric) helper. The Application installs its subclass once
 * through initialize; getInstance returns it.
 */
public class BaseReporting {
    private static BaseReporting helper;

    public final Application appContext;

    public BaseReporting(Application appContext) {
        this.appContext = appContext;
    }

    public static synchronized BaseReporting getInstance() {
        return helper;
    }

    /**
     * Creates the helper of the given class through its (Application) constructor. A helper
     * already installed is kept; a construction failure is rethrown unchecked.
     */
    public static synchronized <T extends BaseReporting> void initialize(Application app, Class<T> helperClass) {
        if (helper != null) {
            return;
        }
        try {
            Constructor<T> constructor = helperClass.getConstructor(Application.class);
            helper = constructor.newInstance(app);
        } catch (Exception e) {
            throw new RuntimeException("DEV ERROR", e);
        }
    }
}
