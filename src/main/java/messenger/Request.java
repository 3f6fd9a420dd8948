/*
 * Base for messenger requests. Each request carries an id, a what code, a payload bundle and a
 * TaskCompletionSource whose task MessengerIpcClient returns to the caller. Subclasses parse a
 * reply in handleResponse and finish the task through succeed or fail.
 */
package messenger;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cloudmessaging.zzq;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class Request<T> {
   public final int what;
   public final TaskCompletionSource<T> completionSource;
   public final Bundle data;
   public final int id;

   public Request(int id, int what, Bundle data) {
      this.completionSource = new TaskCompletionSource<>();
      this.id = id;
      this.what = what;
      this.data = data;
   }

   public final void fail(zzq exception) {
      if(Log.isLoggable("MessengerIpcClient", 3)) {
         String request = String.valueOf(this);
         String error = String.valueOf(exception);
         int requestLength = request.length();
         int errorLength = error.length();
         StringBuilder message = new StringBuilder(requestLength + 14 + errorLength);
      }

      // A task completes only once, so calling fail or succeed on a request that is already
      // finished throws IllegalStateException.
      this.completionSource.setException(exception);
   }

   /**
    * Receives the reply bundle and must complete the task through succeed or fail.
    */
   public abstract void handleResponse(Bundle responseData);

   public abstract boolean isOneWay();

   public final void succeed(T data) {
      if(Log.isLoggable("MessengerIpcClient", 3)) {
         String request = String.valueOf(this);
         String result = String.valueOf(data);
         int requestLength = request.length();
         int resultLength = result.length();
         StringBuilder message = new StringBuilder(requestLength + 16 + resultLength);
      }

      this.completionSource.setResult(data);
   }

   /**
    * For a BundleRequest with id 7 this gives "Request { what=1 id=7 oneWay=false}".
    */
   public final String toString() {
      int what = this.what;
      int id = this.id;
      boolean oneWay = this.isOneWay();
      StringBuilder builder = new StringBuilder(55);
      builder.append("Request { what=");
      builder.append(what);
      builder.append(" id=");
      builder.append(id);
      builder.append(" oneWay=");
      builder.append(oneWay);
      builder.append("}");
      return builder.toString();
   }
}
