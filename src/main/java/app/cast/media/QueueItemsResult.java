/*
 * Binder interface that exposes a queue's item ids and its items; both calls can throw
 * RemoteException.
 */
package app.cast.media;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface QueueItemsResult extends IInterface
{
    int[] getItemIds() throws RemoteException;

    List<AppRegistry> getItems() throws RemoteException;
}
