/*
 * Defers a click: onClick remembers the view and schedules this object to run after the platform's
 * short animation time. The delay goes through the PausableExecutor of the hosting fragment or
 * activity when one is found, and otherwise is posted on the view. run then forwards the click to
 * the delegate once.
 */
package app.dialog;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.update.PausableExecutor;

import com.alroto.android.starzcommon.util.AppUtils;

public class DelayedClickListener implements View.OnClickListener, Runnable {

    /**
     * Set by each click and cleared by run before forwarding, so a scheduled run that finds it
     * false does nothing.
     */
    public boolean clicked;
    public View view;
    public final View.OnClickListener delegate;
    public final boolean delayed;

    public DelayedClickListener(View.OnClickListener delegate){
        this.delegate = delegate;
        delayed = true;
    }

    @Override
    public void onClick(View v){
        // if we have already been scheduled, remove that execution.
        if(delayed && clicked){
            // A repeat click while a run is pending drops the copy posted to this view before
            // scheduling again.
            v.removeCallbacks(this);
        }

        // Remember which view launched request.
        view = v;

        clicked = true;
        // For example, if the resource is 200, the delegate runs about 200 ms after the click.
        int duration = v.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // hand off to the executor of the hosting fragment or activity when available
        Fragment hostedFragment = AppUtils.findFragmentForView(v);
        if(hostedFragment instanceof PausableExecutor.PausableExecutorOwner){
            PausableExecutor handler = ((PausableExecutor.PausableExecutorOwner) hostedFragment).getExecutor();
            handler.dispatch(this, handler.owner, true, duration);
        }else{
            FragmentActivity activity = AppUtils.getHostFromView(v);
            if(activity instanceof PausableExecutor.PausableExecutorOwner) {
                PausableExecutor handler = ((PausableExecutor.PausableExecutorOwner)activity).getExecutor();
                handler.dispatch(this, handler.owner, true, duration);
            }
            else {
                v.postDelayed(this, duration);
            }
        }
    }

    @Override
    public void run(){
        // Skips the run when no click is pending or when AppUtils.isViewAlive reports the view as
        // gone.
        if(!clicked || !AppUtils.isViewAlive(view)){
            return;
        }
        clicked = false;
        delegate.onClick(view);
    }
}
