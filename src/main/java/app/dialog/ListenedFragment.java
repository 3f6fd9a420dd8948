package app.dialog;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.a_2;
import androidx.fragment.app.o_2;
import androidx.fragment.app.y_2;
import androidx.lifecycle.k_2;

import app.config2.TaskDispatcher;
import app.update.ClassHolder;
import app.update.PausableExecutor;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import java.util.ArrayList;

/**
 * Base fragment that finds its listener of type FL among the fragments around it and owns a
 * PausableExecutor. The listener class travels in the arguments under "LISTENER_CLASS", so
 * instances must be created through newInstance2.
 */
public abstract class ListenedFragment<F extends ListenedFragment, FL extends ListenedFragment.FragmentListener<F>>
        extends Fragment
        implements PausableExecutor.PausableExecutorOwner {

    public static final String TAG = ListenedFragment.class.getSimpleName();

    public final String simpleName;
    public PausableExecutor handler;

    public Class<FL> listenerClass;
    public FL listener = null;
    public boolean listenerAttached = false;

    public boolean stopped = false;

    public interface ListenerProvider {
        FragmentListener<?> provideListener(ListenedFragment fragment);
    }

    public ListenedFragment() {
        super();
        simpleName = getClass().getSimpleName();
        // Each instance gets its own executor. V1 pauses it before super.V1 and X1 resumes it
        // after super.X1.
        handler = new PausableExecutor(this);
    }


    /**
     * Needs a subclass with an accessible no-arg constructor; any reflection failure becomes a
     * RuntimeException instead of returning null.
     */
    public static <
            FL extends FragmentListener<F>,
            F extends ListenedFragment<F,FL>>
    F newInstance2(Class<F> dialogClass, Class<FL> listenerClass) {
        F fragment = null;
        try {
            fragment = dialogClass.newInstance();
        } catch (java.lang.InstantiationException e) {
            throw new RuntimeException("DEV ERROR ", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("DEV ERROR ", e);
        }


        // Pass the listener class through the arguments.
        Bundle args = new Bundle();
        // O1 reads this key back, casts it to ClassHolder and takes its type, so the key name must
        // match there.
        args.putParcelable("LISTENER_CLASS", new ClassHolder(listenerClass));
        fragment.o2(args);
        return fragment;
    }

    /**
     * Fallback lookup against j1(): a ListenerProvider is asked first, then j1() itself is tried
     * as a FragmentListener. A cast mismatch is only logged and leaves listener null.
     */
    private void findListener() {
        if(j1() instanceof ListenerProvider){
            try {
                listener =  listenerClass.cast(((ListenerProvider) j1()).provideListener(this));
            }catch (ClassCastException e){
                L.d(TAG,"NO LISTENER FOR "+this+" on "+j1()+" for class "+listenerClass);
            }
        }
        if(listener==null && j1() instanceof FragmentListener){
            try {
                listener =  listenerClass.cast(j1());
            }catch (ClassCastException e){
                L.d(TAG,"NO LISTENER FOR "+this+" on "+j1()+" for class "+listenerClass);
            }
        }
    }


    @SuppressWarnings("unchecked")
    public static <D extends ListenedFragment> void addFragment(D fragment, int containerId, k_2 parent){
        String tag = fragment.simpleName;

        // A null parent also fails here, because instanceof is false for null.
        if(!(parent instanceof o_2) && !(parent instanceof Fragment)){
            throw new RuntimeException("DEV ERROR");
        }
        y_2 fl = parent instanceof Fragment ?
                ((Fragment)parent).l1() :
                ((o_2)parent).g0();
        a_2 transaction = new a_2(fl);

        // The tag is the simple class name, so every instance of one class shares the same tag.
        transaction.f(containerId, fragment, tag, 1);
        transaction.c(tag);

        // run the transaction through the parent's executor when it has one
        Runnable dismissRunnable = new DismissRunnable(transaction);

        // When the parent owns an executor, the transaction is queued on it instead of running
        // inline.
        if((parent != null) && (parent instanceof PausableExecutor.PausableExecutorOwner)) {
            PausableExecutor handler = ((PausableExecutor.PausableExecutorOwner) parent).getExecutor();
            handler.dispatch(dismissRunnable, handler.owner, false, -1L);
        }
        else
            dismissRunnable.run();
    }

    /**
     * Returns false when parent gives no manager, meaning it is neither a Fragment nor an o_2.
     */
    @SuppressWarnings("unchecked")
    public static boolean dismissFragment(k_2 parent, boolean forceAnimation){
        y_2 fm = null;
        if(parent instanceof Fragment){
            fm = ((Fragment) parent).l1();
        }
        else if(parent instanceof o_2){
            fm =  ((o_2) parent).g0();
        }

        PausableExecutor handler = null;
        if((parent instanceof PausableExecutor.PausableExecutorOwner)) {
            handler = ((PausableExecutor.PausableExecutorOwner) parent).getExecutor();
        }

        L.d(L.getTag(ListenedFragment.class),"dismissFragment still relevant? "+parent +" mKillMeLaterProvider "+fm);
        if(fm == null) {
            return false;
        }
        else if(forceAnimation && handler != null){
            // Reports true as soon as the work is queued, before it has run.
            handler.dispatch(new TaskDispatcher(fm, 2), handler.owner, false, -1L);
            return true;
        }
        else{
            // If b0() throws, a0() is tried instead and the call still reports true.
            try {
                return fm.b0();
            }
            catch(Exception e){
                fm.a0();
                return true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    @CallSuper
    @Override
    public void O1(Bundle args) {
        super.O1(args);


        // A listener must come from the lookup below. One set before the first O1 is rejected;
        // after that listenerAttached lets later calls pass.
        if(listener != null && !listenerAttached){
            throw new RuntimeException("DEV ERROR - NO MORE PERMITTED TO SPECIFY LISTENER EXPLICITLY");
        }

        ClassHolder holder = ((ClassHolder) g.getParcelable("LISTENER_CLASS"));
        listenerClass = (Class<FL>) holder.type;

        L.d(""+this," onCreate2 class "+listenerClass);


        // J is tried before every fragment from getAllFragments(j1()). The first candidate that
        // yields a listener wins, even if J also appears later in the list.
        Fragment parent = J;

        // if parent is already created we can try to find listener by asking it
        if(parent != null) {

            // re-order to try parent first
            ArrayList<Fragment> all = (ArrayList<Fragment>) AppUtils.getAllFragments(j1());
            all.add(0,parent);
            for (Fragment candidate : all) {

                if(candidate == parent){
                    L.d(""+this,"onCreate2 found parent "+parent);
                }

                // Per candidate, its provider is asked first and the candidate itself second. Cast
                // failures are logged and the search moves on.
                if (candidate instanceof ListenerProvider) {
                    try {
                        listener =  listenerClass.cast(((ListenerProvider) candidate).provideListener(this));
                    }catch (ClassCastException e){
                        L.d(""+this,"NO LISTENER FOR "+this+" on "+candidate+" for class "+listenerClass);
                    }
                }
                if(listener==null && candidate instanceof FragmentListener){
                    try {
                        listener =  listenerClass.cast(candidate);
                    }catch (ClassCastException e){
                        L.d(""+this,"NO DIRECT LISTENER FOR "+this+" on "+candidate+" for class "+listenerClass);
                    }
                }

                if(listener != null)
                    break;
            }
        }
        else {
            findListener();
        }



        // No candidate matched, so the j1()-based lookup runs as well.
        if(listener == null){
            findListener();
        }

        // Set even when listener is still null, so the check at the top does not throw on a later
        // O1.
        listenerAttached = true;

        L.d(""+this,"onCreate2 "+listener+" provider "+listener);
    }

    @SuppressWarnings("unchecked")
    @CallSuper
    @Override
    public void Q1() {
        L.d(""+this,"onPause2 "+listener+" provider "+j1());

        // No pause callback during a configuration change, and stopped is kept for the next call.
        // Otherwise a stopped flag set by Y1 suppresses exactly one callback.
        if(j1() != null && j1().isChangingConfigurations())
            L.d(""+this,"onPause2 isChangingConfigurations");
        else {
            if(listener!=null && !stopped) {

                listener.onFragmentPaused((F) this);
            }
            stopped = false;

        }

        super.Q1();
    }

    @CallSuper
    @Override
    public void V1() {
        handler.paused = true;
        super.V1();
    }

    @CallSuper
    @Override
    public void X1() {
        super.X1();

        handler.resume();

        L.d(""+this,"onStop2 parent "+J+" container "+j1());
        if(j1() != null)
            L.d(""+this,"onStop2 "+j1().isChangingConfigurations());
        L.d(""+this,"onStop2 "+listener+" provider "+listener);

        stopped = false;
    }

    @CallSuper
    @Override
    public void Y1(Bundle outState) {
        L.d(""+this,"onSaveInstanceState2 parent "+J+" container "+j1());
        if(j1() != null)
        L.d(""+this,"onSaveInstanceState2 "+j1().isChangingConfigurations());
        L.d(""+this,"onSaveInstanceState2 "+listener+" provider "+listener);


        // Makes the next Q1 skip onFragmentPaused. X1 and Q1 both clear the flag.
        stopped = true;
    }

    @Override
    public PausableExecutor getExecutor() {
        return handler;
    }

    /**
     * Dismissal runs later through this fragment's executor. At run time it uses J, or j1() when J
     * is null, and always asks for the executor path.
     */
    public void dismissDeferred() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                k_2 parent = J;
                if (parent == null)
                    parent = j1();
                dismissFragment(parent, true);
            }
        };

        handler.dispatch(handler.wrap(runnable, "ListenedFragment.dismiss"), handler.owner, false, -1L);
    }

    public interface FragmentListener<F extends ListenedFragment> {
        void onFragmentPaused(F fragment);
    }
}
