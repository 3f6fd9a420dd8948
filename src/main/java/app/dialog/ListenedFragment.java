package app.dialog;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;

import app.config2.TaskDispatcher;
import app.update.ClassHolder;
import app.update.PausableExecutor;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import java.util.ArrayList;

/**
 * Base fragment that finds its listener of type FL among the fragments around it and owns a
 * PausableExecutor. The listener class travels in the arguments under "LISTENER_CLASS", so
 * instances must be created through newInstance.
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
        // Each instance gets its own executor. onPause pauses it before super.onPause and onResume resumes it
        // after super.onResume.
        handler = new PausableExecutor(this);
    }


    /**
     * Needs a subclass with an accessible no-arg constructor; any reflection failure becomes a
     * RuntimeException instead of returning null.
     */
    public static <
            FL extends FragmentListener<F>,
            F extends ListenedFragment<F,FL>>
    F newInstance(Class<F> dialogClass, Class<FL> listenerClass) {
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
        // onCreate reads this key back, casts it to ClassHolder and takes its type, so the key name must
        // match there.
        args.putParcelable("LISTENER_CLASS", new ClassHolder(listenerClass));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fallback lookup against getActivity(): a ListenerProvider is asked first, then getActivity() itself is tried
     * as a FragmentListener. A cast mismatch is only logged and leaves listener null.
     */
    private void findListener() {
        if(getActivity() instanceof ListenerProvider){
            try {
                listener =  listenerClass.cast(((ListenerProvider) getActivity()).provideListener(this));
            }catch (ClassCastException e){
                L.d(TAG,"NO LISTENER FOR "+this+" on "+getActivity()+" for class "+listenerClass);
            }
        }
        if(listener==null && getActivity() instanceof FragmentListener){
            try {
                listener =  listenerClass.cast(getActivity());
            }catch (ClassCastException e){
                L.d(TAG,"NO LISTENER FOR "+this+" on "+getActivity()+" for class "+listenerClass);
            }
        }
    }


    @SuppressWarnings("unchecked")
    public static <D extends ListenedFragment> void addFragment(D fragment, int containerId, LifecycleOwner parent){
        String tag = fragment.simpleName;

        // A null parent also fails here, because instanceof is false for null.
        if(!(parent instanceof FragmentActivity) && !(parent instanceof Fragment)){
            throw new RuntimeException("DEV ERROR");
        }
        FragmentManager fl = parent instanceof Fragment ?
                ((Fragment)parent).getChildFragmentManager() :
                ((FragmentActivity)parent).getSupportFragmentManager();
        FragmentTransaction transaction = fl.beginTransaction();

        // The tag is the simple class name, so every instance of one class shares the same tag.
        transaction.add(containerId, fragment, tag);
        transaction.addToBackStack(tag);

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
     * Returns false when parent gives no manager, meaning it is neither a Fragment nor a FragmentActivity.
     */
    @SuppressWarnings("unchecked")
    public static boolean dismissFragment(LifecycleOwner parent, boolean forceAnimation){
        FragmentManager fm = null;
        if(parent instanceof Fragment){
            fm = ((Fragment) parent).getChildFragmentManager();
        }
        else if(parent instanceof FragmentActivity){
            fm =  ((FragmentActivity) parent).getSupportFragmentManager();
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
            // If popBackStackImmediate() throws, popBackStack() is tried instead and the call still reports true.
            try {
                return fm.popBackStackImmediate();
            }
            catch(Exception e){
                fm.popBackStack();
                return true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    @CallSuper
    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);


        // A listener must come from the lookup below. One set before the first onCreate is rejected;
        // after that listenerAttached lets later calls pass.
        if(listener != null && !listenerAttached){
            throw new RuntimeException("DEV ERROR - NO MORE PERMITTED TO SPECIFY LISTENER EXPLICITLY");
        }

        ClassHolder holder = ((ClassHolder) getArguments().getParcelable("LISTENER_CLASS"));
        listenerClass = (Class<FL>) holder.type;

        L.d(""+this," onCreate2 class "+listenerClass);


        // The parent fragment is tried before every fragment from getAllFragments(getActivity()). The first candidate that
        // yields a listener wins, even if the parent fragment also appears later in the list.
        Fragment parent = getParentFragment();

        // if parent is already created we can try to find listener by asking it
        if(parent != null) {

            // re-order to try parent first
            ArrayList<Fragment> all = (ArrayList<Fragment>) AppUtils.getAllFragments(getActivity());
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



        // No candidate matched, so the getActivity()-based lookup runs as well.
        if(listener == null){
            findListener();
        }

        // Set even when listener is still null, so the check at the top does not throw on a later
        // onCreate.
        listenerAttached = true;

        L.d(""+this,"onCreate2 "+listener+" provider "+listener);
    }

    @SuppressWarnings("unchecked")
    @CallSuper
    @Override
    public void onDestroy() {
        L.d(""+this,"onPause2 "+listener+" provider "+getActivity());

        // No pause callback during a configuration change, and stopped is kept for the next call.
        // Otherwise a stopped flag set by onSaveInstanceState suppresses exactly one callback.
        if(getActivity() != null && getActivity().isChangingConfigurations())
            L.d(""+this,"onPause2 isChangingConfigurations");
        else {
            if(listener!=null && !stopped) {

                listener.onFragmentPaused((F) this);
            }
            stopped = false;

        }

        super.onDestroy();
    }

    @CallSuper
    @Override
    public void onPause() {
        handler.paused = true;
        super.onPause();
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();

        handler.resume();

        L.d(""+this,"onStop2 parent "+getParentFragment()+" container "+getActivity());
        if(getActivity() != null)
            L.d(""+this,"onStop2 "+getActivity().isChangingConfigurations());
        L.d(""+this,"onStop2 "+listener+" provider "+listener);

        stopped = false;
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        L.d(""+this,"onSaveInstanceState2 parent "+getParentFragment()+" container "+getActivity());
        if(getActivity() != null)
        L.d(""+this,"onSaveInstanceState2 "+getActivity().isChangingConfigurations());
        L.d(""+this,"onSaveInstanceState2 "+listener+" provider "+listener);


        // Makes the next onDestroy skip onFragmentPaused. onResume and onDestroy both clear the flag.
        stopped = true;
    }

    @Override
    public PausableExecutor getExecutor() {
        return handler;
    }

    /**
     * Dismissal runs later through this fragment's executor. At run time it uses the parent fragment, or getActivity() when the parent fragment
     * is null, and always asks for the executor path.
     */
    public void dismissDeferred() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LifecycleOwner parent = getParentFragment();
                if (parent == null)
                    parent = getActivity();
                dismissFragment(parent, true);
            }
        };

        handler.dispatch(handler.wrap(runnable, "ListenedFragment.dismiss"), handler.owner, false, -1L);
    }

    public interface FragmentListener<F extends ListenedFragment> {
        void onFragmentPaused(F fragment);
    }
}
