/*
 * Wraps a bound binder as either a platform Messenger or a MessengerCompat, chosen by its
 * interface descriptor, with exactly one of the two fields non-null. Any other descriptor, null
 * included, throws RemoteException, which ActionRunnable kind 0 turns into a closed connection.
 */
package messenger;

import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

public final class MessengerWrapper {
   public final Messenger messenger;
   public final MessengerCompat compat;

   public MessengerWrapper(IBinder binder) throws RemoteException {
      String descriptor = binder.getInterfaceDescriptor();
      if("android.os.IMessenger".equals(descriptor)) {
         this.messenger = new Messenger(binder);
         this.compat = null;
      } else {
         if(!"com.google.android.gms.iid.IMessengerCompat".equals(descriptor)) {
            String value = String.valueOf(descriptor);
            if(value.length() != 0) {
               "Invalid interface descriptor: ".concat(value);
            }

            throw new RemoteException();
         }

         this.compat = new MessengerCompat(binder);
         this.messenger = null;
      }

   }
}
