package player;

import android.os.Build;

/**
 * The device a player runs on, as reported when its DRM support falls short.
 */
public class DeviceCapabilities implements BasePlayer.Capabilities {
    public final String manufacturer;
    public final String model;
    public final String osVersion;

    public DeviceCapabilities() {
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
        this.osVersion = Build.VERSION.RELEASE;
    }

    @Override
    public String toString() {
        return manufacturer + " " + model + " (Android " + osVersion + ")";
    }
}
