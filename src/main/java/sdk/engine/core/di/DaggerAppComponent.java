package sdk.engine.core.di;

/**
 * The engine's dependency graph over the Android module (the second argument is an unused
 * builder slot, always null).
 */
public class DaggerAppComponent implements DiComponent {
    public final AndroidModule androidModule;

    public DaggerAppComponent(AndroidModule androidModule, Object unused) {
        this.androidModule = androidModule;
    }
}
