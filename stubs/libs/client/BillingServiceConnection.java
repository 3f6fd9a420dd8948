// Stand-in for Play Billing 5.0's service connection; no store billing service is served, so a connection reports the service as unavailable.
package client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.billingclient.api.b_2;

public class BillingServiceConnection implements ServiceConnection {
    public final Object lock = new Object();
    public final b_2 client;
    public SetupListener wrapper;
    public boolean disconnected;

    public BillingServiceConnection(b_2 client, SetupListener wrapper) {
        this.client = client;
        this.wrapper = wrapper;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        client.a = 0;
        notifySetup(ResponseCode.SERVICE_UNAVAILABLE);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.f = null;
        client.a = 0;
    }

    public void notifySetup(ResultInfo result) {
        synchronized (lock) {
            if (wrapper != null && !disconnected) {
                wrapper.notifyStartResult(result);
            }
        }
    }
}
