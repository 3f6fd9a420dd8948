package virtuoso.internal.core.engine.client;

/**
 * The network state handed to connectivity observers: which kind of network is active and whether
 * it is usable.
 */
public class ConnectivityInfo {
    public final boolean mobile;
    public final boolean wifi;
    public final boolean vpn;
    public final boolean connected;

    public ConnectivityInfo(boolean mobile, boolean wifi, boolean vpn, boolean connected) {
        this.mobile = mobile;
        this.wifi = wifi;
        this.vpn = vpn;
        this.connected = connected;
    }
}
