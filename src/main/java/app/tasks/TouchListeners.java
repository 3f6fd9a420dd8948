/*
 * Provides a touch listener that logs a codeless app event when a touch ends with the finger
 * lifted, while passing every event on to the touch listener the view already had. The event
 * binding and both views are fixed at construction. The views are held weakly, so this listener
 * does not keep them alive, and logging silently stops once either view is collected.
 */
package app.tasks;

import android.view.MotionEvent;
import android.view.View;

import com.facebook.appevents.codeless.CodelessLoggingEventListener;
import com.facebook.appevents.codeless.internal.EventBinding;
import com.facebook.appevents.codeless.internal.ViewHierarchy;

import java.lang.ref.WeakReference;

public final class TouchListeners {
    /**
     * This class is used to attach two listeners to a single view
     * It will call one listener and call another listener for ACTION_UP
     */
    public static final class TouchActionListener implements View.OnTouchListener {
        public final EventBinding handler;
        public final WeakReference<View> secondViewRef;
        public final WeakReference<View> firstViewRef;
        public boolean active;
        public final View.OnTouchListener delegate;

        public TouchActionListener(EventBinding handler, View firstView, View secondView) {
            this.active = true;
            this.handler = handler;
            this.secondViewRef = new WeakReference<View>(secondView);
            this.firstViewRef = new WeakReference<View>(firstView);
            // Read once here, so the delegate is whatever listener the view had at construction; a
            // listener set on the view later is not picked up.
            delegate = ViewHierarchy.getExistingOnTouchListener(secondView);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(motionEvent, "motionEvent");
            View firstView = firstViewRef.get();
            View secondView = secondViewRef.get();
            if (firstView != null && secondView != null) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Logged only on ACTION_UP; down, move and cancel events pass through without
                    // logging.
                    CodelessLoggingEventListener.logEvent$facebook_core_release(handler, firstView, secondView);
                }
            }
            // The result comes only from the delegate. With no prior listener the event is
            // reported as unhandled, so the view's own touch handling still runs. Logging never
            // consumes an event.
            return delegate != null && delegate.onTouch(view, motionEvent);
        }
    }
}
