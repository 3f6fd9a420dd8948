/*
 * Runs one of five tasks chosen by kind against a single target cast to that case's type. Kind 0
 * times out a bind on an IpcConnection, and kind 1 marks a ContainerLoader loaded and forwards its
 * queued events. Kind 2 clears an OpenPositionTask's running flag and redispatches, and kind 3
 * copies an EventScheduler's pending value into ready. Any other kind records the app going to the
 * background.
 */
package messenger;

import android.os.Bundle;
import android.os.RemoteException;

import app.cast.CastTracker;
import app.tagmanager.ContainerEvent;
import app.tagmanager.ContainerLoader;
import app.tagmanager.Dispatcher;
import app.tagmanager.OpenPositionTask;

import measurement.AnalyticsService;
import measurement.BackgroundEvent;
import measurement.BundleUtils;
import measurement.EventScheduler;
import measurement.ResultCallback;
import measurement.SearchNavigator;

import reporting.ErrorLogger;

import java.util.List;

public final class DispatchRunnable implements Runnable {
   // Selects which task run() performs.
   public final int kind;
   public final Object target;

   public DispatchRunnable(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   public final void run() {
      int kind = this.kind;
      boolean flagEnabled = true;
      switch(kind) {
      case 0:
         IpcConnection connection = (IpcConnection)this.target;

         synchronized(connection) {
            // This closes with code 1 only while the connection is still binding (state 1). Once
            // ActionRunnable kind 0 has moved it to 2, this does nothing.
            if(connection.state == 1) {
               connection.closeWith(1, "Timed out while binding");
            }
         }

         return;
      case 1:
         ContainerLoader loader = (ContainerLoader)this.target;
         // Setting loadState to 3 first means WorkRunnable kind 2, which fires the timeout only in
         // state 2, no longer does so.
         loader.loadState = 3;
         int loaderName = String.valueOf(((ContainerLoader)this.target).containerId).length();
         StringBuilder loadMessage = new StringBuilder(loaderName + 26);
         List pendingEvents = ((ContainerLoader)this.target).events;
         if(pendingEvents != null) {
            int index = 0;

            while(true) {
               if(index >= ((List) pendingEvents).size()) {
                  ((ContainerLoader)this.target).events = null;
                  break;
               }

               ContainerEvent event = (ContainerEvent)pendingEvents.get(index);
               // Events with flag false are skipped. A RemoteException from logging an event is
               // reported, and the loop moves on to the next one.
               if(!event.flag) {
                  loaderName = String.valueOf(event.name).length();
                  StringBuilder skipMessage = new StringBuilder(loaderName + 45);
               } else {
                  try {
                     ((ContainerLoader)this.target).clock.logEvent("app", event.name, event.params, event.currentTimeMillis());
                     int nameLength = String.valueOf(event.name).length();
                     StringBuilder sentMessage = new StringBuilder(nameLength + 50);
                  } catch (RemoteException e) {
                     ErrorLogger.report(((ContainerLoader)this.target).context, e);
                  }
               }

               ++index;
            }
         }

         return;
      case 2:
         ((OpenPositionTask)this.target).running = false;
         ((Dispatcher)((OpenPositionTask)this.target).dispatcher).dispatch();
         return;
      case 3:
         ((EventScheduler)this.target).ready = ((EventScheduler)this.target).pending;
         return;
      default:
         BackgroundEvent backgroundEvent = (BackgroundEvent)this.target;
         CastTracker tracker = backgroundEvent.tracker;
         long battery = backgroundEvent.time;
         long pct = backgroundEvent.previousTime;
         ((ResultCallback)tracker.callback).refresh();
         ((AnalyticsService)((ResultCallback)tracker.callback).service).logger().info.log("Application going to the background");
         ((AnalyticsService)((ResultCallback)tracker.callback).service).preferences().sessionFlag.set(flagEnabled);
         // sessionFlag is set to true above. flagEnabled is reused below and is cleared only when
         // background sessions are off.
         Bundle params = new Bundle();
         // The session is ended only when config.isEnabled() is false. The _ab event is logged in
         // both cases, at the battery time and with params that may be empty.
         if(!((AnalyticsService)((ResultCallback)tracker.callback).service).config.isEnabled()) {
            ((ResultCallback)tracker.callback).session.counter.reset();
            if(((AnalyticsService)((ResultCallback)tracker.callback).service).config.isFlagEnabled((String)null, SearchNavigator.BACKGROUND_SESSIONS)) {
               // The old lastTime must be read before it is overwritten. With lastTime 1000 and
               // previousTime 4000, _et is 3000 and lastTime becomes 4000.
               long last = ((ResultCallback)tracker.callback).session.lastTime;
               ((ResultCallback)tracker.callback).session.lastTime = pct;
               params.putLong("_et", pct - last);
               BundleUtils.copyInto(((AnalyticsService)((ResultCallback)tracker.callback).service).bundler().build(flagEnabled), params, flagEnabled);
            } else {
               // Without the background-sessions flag, endSession receives false and params stays
               // empty.
               flagEnabled = false;
            }

            ((ResultCallback)tracker.callback).session.endSession(false, flagEnabled, pct);
         }

         ((AnalyticsService)((ResultCallback)tracker.callback).service).events().logEvent("auto", "_ab", battery, params);
      }
   }
}
