/*
 * Keeps one process-wide client that feeds each Request into the current IpcConnection and returns
 * that request's task. When the connection refuses a request, a new connection replaces it and
 * takes the request.
 */
package messenger;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.concurrent.GuardedBy;

import tasks.ConfigResult;
import threading.NamedThreadFactory;

public final class MessengerIpcClient {
   @GuardedBy("MessengerIpcClient.class")
   public static MessengerIpcClient instance;
   public final Context context;
   @GuardedBy("this")
   public IpcConnection requestQueue = new IpcConnection(this);
   public final ScheduledExecutorService executor;
   @GuardedBy("this")
   public int state = 1;

   public MessengerIpcClient(Context context, ScheduledExecutorService executor) {
      this.executor = executor;
      this.context = context.getApplicationContext();
   }

   public static synchronized MessengerIpcClient getInstance(Context context) {
      if(instance == null) {
         // The application context is stored so the singleton does not hold the caller's context.
         // The single-thread scheduled executor is wrapped so it cannot be reconfigured.
         instance = new MessengerIpcClient(context, Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1, new NamedThreadFactory("MessengerIpcClient"))));
      }

      return instance;
   }

   /**
    * Synchronized so that replacing requestQueue and adding to it happen as one step.
    */
   public final synchronized <T> ConfigResult<T> sendRequest(Request<T> request) {
      if(Log.isLoggable("MessengerIpcClient", 3)) {
         int requestLength = String.valueOf(request).length();
         StringBuilder message = new StringBuilder(requestLength + 9);
      }

      if(!this.requestQueue.add(request)) {
         this.requestQueue = new IpcConnection(this);
         this.requestQueue.add(request);
      }

      return request.completionSource.task;
   }
}
