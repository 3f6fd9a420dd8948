package sdk.engine.core.di;

import android.content.Context;

/**
 * Supplies the application context to the engine's dependency graph.
 */
public class AndroidModule {
    public final Context context;

    public AndroidModule(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
