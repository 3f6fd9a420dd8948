// Stand-in for Play Billing 5.0's service connection: a bound store service (client.PlayStore) supports subscriptions and their updates.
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
        client.f = PlayStore.class;
        client.h = true;
        client.j = true;
        client.k = true;
        client.a = 2;
        notifySetup(ResponseCode.OK);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.f = null;
        // No listener hears of the disconnect here; Play Billing calls the state listener's
        // onBillingServiceDisconnected.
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
