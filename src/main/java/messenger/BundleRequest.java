/*
 * Two-way Request with what code 1 that completes with the reply's "data" bundle, or with
 * Bundle.EMPTY when that key is absent, so the result is never null.
 */
package messenger;

import android.os.Bundle;

public final class BundleRequest extends Request<Bundle> {
   public BundleRequest(int id, Bundle data) {
      super(id, 1, data);
   }

   public final void handleResponse(Bundle data) {
      Bundle response = data.getBundle("data");
      Bundle result = response;
      if(response == null) {
         result = Bundle.EMPTY;
      }

      this.succeed(result);
   }

   public final boolean isOneWay() {
      return false;
   }
}
