/*
 * Request with what code 2 that completes with null only when the reply's "ack" boolean is true. A
 * missing or false ack fails the task.
 */
package messenger;

import android.os.Bundle;

import com.google.android.gms.cloudmessaging.zzq;

public final class OneWayRequest extends Request<Void> {
   public OneWayRequest(int id, Bundle data) {
      super(id, 2, data);
   }

   public final void handleResponse(Bundle data) {
      if(data.getBoolean("ack", false)) {
         this.succeed((Void)null);
      } else {
         this.fail(new zzq("Invalid response to one way request", null));
      }

   }

   public final boolean isOneWay() {
      return true;
   }
}
