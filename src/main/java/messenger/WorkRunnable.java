/*
 * Runs one of six tasks chosen by kind against a single target cast to that case's type. Kind 0
 * fails a CompletionSource with a TIMEOUT IOException, and kind 1 retries a RetryTask off the main
 * thread. Kind 2 fires a ContainerLoader's timeout, and kind 3 releases a ContainerSession's
 * parked tasks. Kind 4 scans installed asset packs and syncs them, and any other kind acts on a
 * FirebaseMessaging instance.
 */
package messenger;

import android.os.Looper;

import app.tagmanager.ContainerLoader;
import app.tagmanager.ContainerSession;
import app.tagmanager.RetryTask;

import assetpacks.PackLocation;
import assetpacks.PackStore;
import assetpacks.PackTask;
import assetpacks.ResultFactory;

import bindings.ServiceBinding;

import callbacks.StoreCallbacks;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import packlisteners.PackStoreListener;

import playtasks.ExecutorListener;
import playtasks.PendingTask;

import tasks.CompletionSource;

public final class WorkRunnable implements Runnable {
   // Selects which task run() performs.
   public final int kind;
   public Object target;

   public WorkRunnable(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   public final void run() {
      switch(this.kind) {
      case 0:
         ((CompletionSource)this.target).fail(new IOException("TIMEOUT"));
         break;
      case 1:
         // On the main looper this same runnable is resubmitted to the component's executor, so
         // the readiness check and retry always run on another thread.
         if(Looper.myLooper() == Looper.getMainLooper()) {
            ((RetryTask)this.target).component.executors().executor.submit(this);
         } else {
            boolean ready = ((RetryTask)this.target).isReady();
            ((RetryTask)this.target).retryDelay = 0L;
            if(ready) {
               ((RetryTask)this.target).retry();
            }
         }
         break;
      case 2:
         // Only state 2 fires the timeout. DispatchRunnable kind 1 sets state 3 once loading
         // finishes, so a late timeout is ignored.
         if(((ContainerLoader)this.target).loadState == 2) {
            ((ContainerLoader)this.target).callback.timeout();
         }
         break;
      case 3:
         ContainerSession session = (ContainerSession)((ServiceBinding)this.target).session;
         if(session.state == 1 || session.state == 2) {
            // State 4 is set before draining so that re-run ActionRunnable kind 2 tasks no longer
            // see state 2. Otherwise they would park themselves again and the loop would not end.
            session.state = 4;

            while(!((ContainerSession)((ServiceBinding)this.target).session).pendingTasks.isEmpty()) {
               session = (ContainerSession)((ServiceBinding)this.target).session;
               session.executor.execute(session.pendingTasks.remove());
            }
         }
         break;
      case 4:
         PackTask task = (PackTask)this.target;
         ResultFactory factory = (ResultFactory)task.provider.get();
         PackStore store = task.store;
         Objects.requireNonNull(store);
         HashMap detailsByName = new HashMap();
         HashMap locationsByName = new HashMap();

         try {
            // An IOException stops the scan, but locations already found are kept and still
            // synced.
            Iterator files = ((ArrayList<File>)store.list()).iterator();

            while(files.hasNext()) {
               File file = (File)files.next();
               String path = store.resolvePath(file.getName());
               PackLocation location = null;
               // A null path or a missing assets directory gives no location, so that pack gets no
               // details. If files a and b are listed and b's path is null, only a is synced.
               if(path != null) {
                  File assetsDir = new File(path, "assets");
                  if(!assetsDir.isDirectory()) {
                     PackStore.logger.warn("Failed to find assets directory: %s", assetsDir);
                  } else {
                     String canonicalPath = assetsDir.getCanonicalPath();
                     location = new PackLocation(0, path, canonicalPath);
                  }
               }

               if(location != null) {
                  locationsByName.put(file.getName(), location);
               }
            }
         } catch (IOException e) {
            PackStore.logger.warn("Could not process directory while scanning installed packs: %s", e);
         }

         Iterator names = ((Set<String>)locationsByName.keySet()).iterator();

         while(names.hasNext()) {
            String name = (String)names.next();
            detailsByName.put(name, store.getDetails((String)name));
         }

         PendingTask pending = factory.syncPacks(detailsByName);
         Executor executor = (Executor)task.executorProvider.get();
         PackStore listenerStore = task.store;
         Objects.requireNonNull(listenerStore);
         // Success goes to a PackStoreListener on the store, and a second executor is fetched for
         // the StoreCallbacks listener. notifyIfComplete runs only after both listeners are
         // attached.
         pending.addSuccessListener(executor, new PackStoreListener(listenerStore));
         Executor failureExecutor = (Executor)task.executorProvider.get();
         StoreCallbacks callbacks = StoreCallbacks.INSTANCE;
         pending.listeners.addListener(new ExecutorListener(failureExecutor, callbacks));
         pending.notifyIfComplete();
         break;
      default:
         FirebaseMessaging messaging = (FirebaseMessaging)this.target;
         if(messaging.g.b()) {
            messaging.g();
         }
      }

   }
}
