/*
 * ProxySelector that sends every URI through one HTTP proxy at the given host and port in debug
 * builds. Otherwise it defers to the default selector that was installed when it was created.
 * applyProxyFromPrefs creates it and makes it the process default.
 */
package app.debugsettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import com.alroto.android.starzcommon.util.AppUtils;

public class ProxyOverrideSelector extends ProxySelector {

    public final ProxySelector systemSelector;

    public final String host;
    public final int port;

    public ProxyOverrideSelector(DebugSettingsManager debugSettingsManager, String host, int port) {
        // Captured in the constructor, before setDefault installs this selector, so it holds the
        // previous default and not this instance.
        systemSelector = getDefault();
        this.host = host;
        this.port = port;
    }

    @Override
    public List<Proxy> select(URI uri) {
        if (AppUtils.isDebug) {
            return Arrays.asList(new Proxy(Proxy.Type.HTTP,new InetSocketAddress(host, port)));
        } else {
            return systemSelector.select(uri);
        }
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        Objects.toString(uri);
        Objects.toString(sa);
        if (AppUtils.isDebug) {
            AppUtils.runOnMainThreadNow(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

}
