/*
 * Runs one of six tasks chosen by kind, casting target and argument to the types that case
 * expects, so a caller must pair kind with matching objects or run() throws ClassCastException.
 * Kind 0 finishes binding an IpcConnection and starts sending. Kind 1 passes a ContainerRequest to
 * its handler with that handler's timeout. Kind 2 asks the tag manager service to load when a Uri
 * passes the session's filter. Kind 3 starts a service and dispatches an event. Kind 4 attaches a
 * ServiceInfo to a controller, and any other kind rolls over a file.
 */
package messenger;

import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import app.tagmanager.ClientHolder;
import app.tagmanager.ContainerRequest;
import app.tagmanager.ContainerSession;
import app.tagmanager.ProtoFieldType;
import app.tagmanager.TagManagerServiceConnection;

import logging.Logger;

import measurement.AnalyticsService;
import measurement.ConnectionState;
import measurement.ServiceController;
import measurement.ServiceEvent;
import measurement.ServiceHandle;
import measurement.ServiceInfo;

import java.util.Objects;

public class ActionRunnable implements Runnable {
   // Selects which task run() performs.
   public final int kind;
   /**
    * Kind 0 expects an IpcConnection, 1 a ContainerRequest, 2 a Uri, 3 a ServiceEvent, 4 a
    * ServiceInfo, and any other kind a Context.
    */
   public final Object target;
   /**
    * Kind 0 expects an IBinder, 1 a ClientHolder, 2 a ContainerSession, 3 a ServiceHandle and 4 a
    * ConnectionState.
    */
   public final Object argument;

   public ActionRunnable(Object target, Object argument, int kind) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   public void run() {
      switch(this.kind) {
      case 0:
         IpcConnection connection = (IpcConnection)this.target;
         IBinder binder = (IBinder)this.argument;
         // DispatchRunnable kind 0 checks state under this same lock to time out a bind, so moving
         // state to 2 here stops that check from closing the connection.
         synchronized(connection) {
            if(binder == null) {
               connection.closeWith(0, "Null service connection");
            } else {
               // MessengerWrapper throws RemoteException for a descriptor it does not recognise,
               // and the connection is then closed rather than left half set up.
               try {
                  connection.messenger = new MessengerWrapper(binder);
               } catch (RemoteException e) {
                  connection.closeWith(0, e.getMessage());
                  return;
               }

               // State changes only after the messenger is stored, and the send task goes to the
               // client's executor instead of running inside this lock.
               connection.state = 2;
               connection.client.executor.execute(new SendRunnable(connection, 0));
            }

         }
         return;
      case 1:
         ProtoFieldType handler = ((ClientHolder)this.argument).protoType;
         handler.handleRequest((ContainerRequest)this.target, handler.timeout);
         break;
      case 2:
         int uriLength = String.valueOf((Uri)this.target).length();
         StringBuilder message = new StringBuilder(uriLength + 25);
         synchronized(((ContainerSession)this.argument).lock) {
            // In state 2 this task parks itself in pendingTasks. WorkRunnable kind 3 later sets
            // state 4 and executes it again.
            if(((ContainerSession)this.argument).state == 2) {
               ((ContainerSession)this.argument).pendingTasks.add(this);
               return;
            } else {
               String containerId = (String)((ContainerSession)this.argument).peek((String)null).first;
               // A missing container id, a Uri the filter rejects, or no pending load each return
               // without loading or flushing.
               if(containerId == null) {
                  return;
               } else if(!((ContainerSession)this.argument).filter.matches(containerId, (Uri)this.target)) {
                  int length = String.valueOf((Uri)this.target).length();
                  StringBuilder rejected = new StringBuilder(length + 73);
                  return;
               } else {
                  if(!((ContainerSession)this.argument).loadPending) {
                     int length = String.valueOf((Uri)this.target).length();
                     StringBuilder skipped = new StringBuilder(length + 84);
                     return;
                  }

                  int length = String.valueOf((Uri)this.target).length();
                  StringBuilder accepted = new StringBuilder(length + 36);
                  boolean connected = false;
                  TagManagerServiceConnection serviceConnection = ((ContainerSession)this.argument).serviceConnection;
                  if(serviceConnection.ensureConnected()) {
                     try {
                        serviceConnection.tagManagerService.load();
                        connected = true;
                     } catch (RemoteException e) {
                        connected = false;
                     }
                  }

                  // A failed ensureConnected or a RemoteException from load returns with
                  // loadPending still set. Only a successful load reaches flush, which runs after
                  // the session lock is released.
                  if(!connected) {
                     return;
                  } else {
                     ((ContainerSession)this.argument).loadPending = false;
                     ((ContainerSession)this.argument).state = 1;
                  }
               }
            }
         }

         ((ContainerSession)this.argument).flush((String)null);
         return;
      // The service is started before the event is dispatched to it.
      case 3:
         ((ServiceHandle)this.argument).service.start();
         ((ServiceHandle)this.argument).service.dispatch((ServiceEvent)this.target);
         break;
      case 4:
         // connecting is cleared even when the controller is already connected. The set-up below
         // runs only when it is not.
         synchronized((ConnectionState)this.argument) {
            ((ConnectionState)this.argument).connecting = false;
            if(!((ConnectionState)this.argument).controller.isConnected()) {
               ((AnalyticsService)((ConnectionState)this.argument).controller.service).logger().connected.log("Connected to service");
               ServiceController controller = ((ConnectionState)this.argument).controller;
               ServiceInfo info = (ServiceInfo)this.target;
               controller.refresh();
               // A null ServiceInfo throws NullPointerException here, after refresh has run but
               // before the delegate is replaced.
               Objects.requireNonNull(info, "null reference");
               controller.delegate = info;
               controller.resetTimer();
               controller.processQueue();
            }
            break;
         }
      // The second call runs only when the first returns false. Any exception from either call is
      // caught and logged as a failed roll over.
      default:
         try {
            Logger.logDebug((Context)this.target, "Performing time based file roll over.");
            if(!((com.twitter.sdk.android.core.internal.scribe.a_2)this.argument).a()) {
               ((com.twitter.sdk.android.core.internal.scribe.a_2)this.argument).c();
            }
            break;
         } catch (Exception e) {
            Logger.logError((Context)this.target, "Failed to roll over file");
         }
      }

   }

   // Same as the main constructor, with the two objects given in the opposite order.
   public ActionRunnable(Object argument, Object target, int kind, user.ActivationCodeType marker) {
      this.kind = kind;
      this.argument = argument;
      this.target = target;
   }
}
