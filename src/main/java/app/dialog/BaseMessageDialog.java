/*
 * Builds full-screen message dialogs whose title, description, style id and listener class travel
 * in the fragment arguments written by createDialog, and shows them through show, which hands a
 * FragmentShowTask to a host PausableExecutor or runs it at once. When the view is created, a
 * subclass supplies the content layout, the standard title, text and scroller views are looked up,
 * and a listener of the stored class is resolved from the parent fragment, the activity's
 * fragments or the activity. A layout listener keeps the scroller sized to whether the text
 * overflows. On dismiss the host's DialogCallbacks and then the resolved listener are notified,
 * except during a configuration change; the listener is also skipped after state was saved.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import reporting.ErrorReporter;
import app.update.ClassHolder;
import app.update.PausableExecutor;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import java.util.ArrayList;
import java.util.Objects;

/**
 * D is the concrete dialog type handed back to the listener in onDismissed, and DL is the listener
 * type whose Class is stored in the arguments and used to cast candidate hosts.
 */
public abstract class BaseMessageDialog<D extends BaseMessageDialog, DL extends BaseMessageDialog.DismissListener<D>> extends DialogFragment {
    public static final String CLASS_TAG = BaseMessageDialog.class.getSimpleName();
    public final String className = getClass().getSimpleName();

    /**
     * Lets a host hand over a separate listener object instead of implementing DismissListener
     * itself; whatever it returns is cast to listenerClass, and a value of the wrong type leaves
     * the listener unset.
     */
    public interface ListenerProvider {
        DismissListener<?> provideListener(BaseMessageDialog baseMessageDialog);
    }

    /**
     * Implemented by the host; onDialogDismissed is called from onDismiss on the parent fragment
     * or, without one, the activity, unless the activity is changing configurations.
     */
    public interface DialogCallbacks {
        void onShown(BaseMessageDialog baseMessageDialog);

        void onDialogDismissed(BaseMessageDialog baseMessageDialog);
    }

    /**
     * Receives the dismissed dialog as its concrete type D; called from onDismiss only when
     * dismissPending is false and the fragment is still alive.
     */
    public interface DismissListener<D extends BaseMessageDialog> {
        void onDismissed(D baseMessageDialog);
    }

    public TextView titleView;
    public TextView textView;
    public ScrollView scrollView;

    /**
     * Read back from the LISTENER_CLASS argument in onCreateView; null means no listener is
     * resolved at all.
     */
    public Class<DL> listenerClass;
    public DL listener = null;
    /**
     * Set true once onCreateView has resolved the listener; a listener already set while this is
     * false makes onCreateView throw, so listeners can only come from resolution.
     */
    public boolean listenerResolved = false;

    /**
     * Registered on the root view in onViewCreated, so every layout pass re-checks overflow;
     * updateLayout only changes anything when the overflow state differs from what the scroller
     * already shows.
     */
    public View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            getView().getWidth();
            getView().getHeight();
            getDialog().getWindow().getDecorView().getWidth();
            getDialog().getWindow().getDecorView().getHeight();
            hasOverflowingText();

            if (!hasScrollView())
                return;
            updateLayout();
        }
    };

    //////////// DIALOG SHOW ///////////////////////////////////////////////////////////////////////
    public abstract View createContentView(LayoutInflater layoutInflater);


    /**
     * Instantiates the subclass through its public no-argument constructor, so every subclass
     * needs one; reflection failures become a RuntimeException. The listener class is only stored
     * when non-null, which is what later turns listener resolution off. The style id is stored as
     * given and read back in onCreate, for example R.style.BASE_INFO_DIALOG from InfoDialog.
     */
    public static <DL extends DismissListener<D>, D extends BaseMessageDialog<D, DL>> D createDialog(Class<D> tClass, Class<DL> listenerClass, String title, String description, int customDialogStyle) {
        D dialog = null;
        try {
            dialog = tClass.newInstance();
        } catch (java.lang.InstantiationException e) {
            throw new RuntimeException("DEV ERROR ", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("DEV ERROR ", e);
        }

        Bundle arguments = new Bundle();
        arguments.putString("MESSAGE_TITLE", title);
        arguments.putString("MESSAGE_DESCRIPTION", description);

        if (listenerClass != null) {
            arguments.putParcelable("LISTENER_CLASS", new ClassHolder(listenerClass));
        }
        arguments.putInt("STYLE_ID", customDialogStyle);

        dialog.setArguments(arguments);

        return dialog;
    }

    /**
     * With a non-null FragmentTransaction no manager or callbacks are looked up and the task runs
     * immediately. Otherwise the host must be a Fragment, which shows through its child manager,
     * or a FragmentActivity, which uses its support manager; any other host throws. A host that
     * implements DialogCallbacks is passed to the task.
     */
    public static <D extends BaseMessageDialog> void show(D dialog, String tag, androidx.lifecycle.LifecycleOwner host, FragmentTransaction fragmentManager) {
        L.UnExpectedBehavior error = null;
        DialogCallbacks callbacks = null;
        FragmentManager finalFragmentManager = null;

        boolean byFragmentHost = fragmentManager != null;
        if (!byFragmentHost) {
            if (host instanceof Fragment) {
                finalFragmentManager = ((Fragment) host).getChildFragmentManager();
            } else if (host instanceof FragmentActivity) {
                finalFragmentManager = ((FragmentActivity) host).getSupportFragmentManager();
            } else {
                throw new RuntimeException("DEV ERROR");
            }

            if (host instanceof BaseMessageDialog.DialogCallbacks) {
                callbacks = (DialogCallbacks) host;
            }
        }

        final FragmentShowTask newRunnable = new FragmentShowTask(
                finalFragmentManager,
                dialog,
                tag,
                callbacks,
                fragmentManager
        );

        // Only reached as null on the transaction path, since the other paths either set a manager
        // or throw.
        if (finalFragmentManager == null) {
            newRunnable.run();
            return;
        }

        // Showing goes through a PausableExecutor: first the host's own, then, for a Fragment
        // host, the one from getActivity().
        if (host instanceof PausableExecutor.PausableExecutorOwner) {
            PausableExecutor executor = ((PausableExecutor.PausableExecutorOwner) host).getExecutor();
            executor.dispatch(newRunnable, executor.owner, false, -1L);
        } else {
            // try on Fragment host Activity
            if (host instanceof Fragment) {
                FragmentActivity activity = ((Fragment) host).getActivity();
                if (activity instanceof PausableExecutor.PausableExecutorOwner) {
                    PausableExecutor executor = ((PausableExecutor.PausableExecutorOwner) activity).getExecutor();
                    executor.dispatch(newRunnable, executor.owner, false, -1L);
                    return;
                }
            }
            // No executor was found on the host or its activity, so the case is reported through
            // ErrorReporter and the show runs synchronously on the calling thread.
            error = new L.UnExpectedBehavior(CLASS_TAG, "show didn't find host implementing IPausableExecutor :: " + host + " ,, " + fragmentManager);
            ErrorReporter.getInstance().report(error);
            newRunnable.run();
        }
    }


    /**
     * Builds a window with no title, the subclass background resource, no dimming and MATCH_PARENT
     * in both directions anchored at the top-start corner with zero offsets, so the window covers
     * the whole screen and the background resource acts as the overlay behind the content.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new UnsearchableDialog(getContext(), getTheme());
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);

        window.setBackgroundDrawableResource(getBackgroundRes());

        window.setGravity(Gravity.START | Gravity.TOP);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.x = 0;
        lp.y = 0;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        return dialog;
    }

    public abstract int getBackgroundRes();

    /**
     * Overflow makes the scroller fill the remaining space (MATCH_PARENT and weight 1 inside a
     * LinearLayout), focusable, with top-start text that gets focus; otherwise it wraps its
     * content with weight 0, is not focusable and the text is centred. The writes only happen when
     * focusability or height differ, so the new layout pass they cause, which calls this again
     * through the layout listener, finds nothing to change and stops.
     */
    public final void updateLayout() {
        if (!hasScrollView())
            return;

        boolean hasOverflow = hasOverflowingText();
        int height = hasOverflow ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

        ViewGroup.LayoutParams blp = scrollView.getLayoutParams();

        if (
                scrollView.isFocusable() != hasOverflow ||
                        scrollView.isFocusableInTouchMode() != hasOverflow ||
                        blp.height != height
        ) {
            blp.height = height;
            if (blp instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) blp).weight = height == ViewGroup.LayoutParams.MATCH_PARENT ? 1.0f : 0.0f;
            }

            scrollView.setLayoutParams(blp);
            scrollView.setFocusable(hasOverflow);
            scrollView.setFocusableInTouchMode(hasOverflow);
            if (textView != null)
                textView.setGravity(hasOverflow ? Gravity.START | Gravity.TOP : Gravity.CENTER);
            if (hasOverflow) {
                scrollView.requestFocus();
            }
        }
    }

    /**
     * Overflow means the laid-out text is taller than the scroller's measured height, e.g. text
     * 900 px in a 600 px scroller; a text height of 0, before the first layout, always counts as
     * no overflow.
     */
    public final boolean hasOverflowingText() {
        return hasScrollView() && textView != null && textView.getHeight() > 0 && textView.getHeight() > scrollView.getMeasuredHeight();
    }

    public final boolean hasScrollView() {
        return scrollView != null;
    }

    /**
     * Fallback resolution against getActivity(). ListenerProvider is tried first, then DismissListener. An
     * object of the wrong type raises ClassCastException, which is swallowed and leaves listener
     * unchanged.
     */
    public final void resolveListener() {
        // Without a listener class there is nothing to cast to, so the activity is never consulted
        // and listener keeps its value.
        if (listenerClass == null)
            return;
        // as a fall back try to resolve listener action host
        if (getActivity() instanceof ListenerProvider) {
            try {
                this.listener = listenerClass.cast(((ListenerProvider) getActivity()).provideListener(this));
            } catch (ClassCastException ce) {
                toString();
                Objects.toString(getActivity());
                Objects.toString(listenerClass);
            }
        }

        // Reached when there was no provider or it gave null or a value of the wrong type; then
        // the activity itself is tried as the listener.
        if (this.listener == null && getActivity() instanceof DismissListener) {
            try {
                this.listener = listenerClass.cast(getActivity());
            } catch (ClassCastException ce) {
                toString();
                Objects.toString(getActivity());
                Objects.toString(listenerClass);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // BASE_DIALOG is the fallback both when there are no arguments and when STYLE_ID is
        // missing.
        int style = R.style.BASE_DIALOG;

        if (args != null) {
            style = args.getInt("STYLE_ID", R.style.BASE_DIALOG);
        }

        if (FragmentManager.isLoggingEnabled(2)) {
            toString();
        }

        // A style of 0 leaves the theme as it was.
        setStyle(DialogFragment.STYLE_NORMAL, style);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass layout is expected to use the dialog_root, dialog_title, dialog_text and
        // dialog_text_scroller ids; each is optional and a missing one leaves its field null.
        View rootView = createContentView(inflater);

        View dialogRootView = rootView.findViewById(R.id.dialog_root);
        if (dialogRootView != null) {
            Resources resources = getResources();
            float elevation = resources.getDimensionPixelSize(R.dimen.default_dialog_elevation);

            ViewCompat.setElevation(dialogRootView, elevation);
        }

        titleView = (TextView) rootView.findViewById(R.id.dialog_title);
        textView = (TextView) rootView.findViewById(R.id.dialog_text);
        scrollView = (ScrollView) rootView.findViewById(R.id.dialog_text_scroller);

        Bundle args = getArguments();

        // A listener set before resolution has run is rejected; after a view is recreated
        // listenerResolved is already true, so the previously resolved listener passes this check.
        if (listener != null && !listenerResolved) {
            throw new RuntimeException("DEV ERROR - NO MORE PERMITTED TO SPECIFY LISTENER EXPLICITLY");
        }

        // Requires arguments, as written by createDialog; a dialog without them fails here.
        ClassHolder listenerHolder = (ClassHolder) args.getParcelable("LISTENER_CLASS");
        listenerClass = listenerHolder != null ? (Class<DL>) listenerHolder.type : null;
        toString();
        Objects.toString(listenerClass);

        // Candidates are the parent fragment first, then every fragment from AppUtils.getAllFragments(getActivity()). For
        // each fragment a provider is tried before a direct implementation, and the first match of
        // listenerClass wins.
        Fragment listenerDeclaredFragment = getParentFragment();
        // Fragment search runs only for a dialog nested in a parent fragment and with a listener
        // class; a dialog shown from an activity goes straight to the activity fallback.
        if (listenerDeclaredFragment != null && listenerClass != null) {
            // depending on listener interface - resolve "real" listener host
            ArrayList<Fragment> availableFragments = (ArrayList) AppUtils.getAllFragments(getActivity());
            // Inserted at index 0 so the parent fragment is checked before every fragment returned
            // for the activity.
            availableFragments.add(0, listenerDeclaredFragment);

            for (Fragment fragment : availableFragments) {
                if (fragment == listenerDeclaredFragment) {
                    toString();
                    Objects.toString(fragment);
                }

                if (fragment instanceof ListenerProvider) {
                    try {
                        this.listener = listenerClass.cast(((ListenerProvider) fragment).provideListener(this));
                    } catch (ClassCastException ce) {
                        toString();
                        Objects.toString(fragment);
                        Objects.toString(listenerClass);
                    }
                }

                if (this.listener == null && fragment instanceof DismissListener) {
                    try {
                        this.listener = listenerClass.cast(fragment);
                    } catch (ClassCastException ce) {
                        toString();
                        Objects.toString(fragment);
                        Objects.toString(listenerClass);
                    }
                }
                // Stops at the first fragment that yields a listener of the right type, so later
                // fragments are never asked.
                if (this.listener != null) {
                    break;
                }
            }
        } else {
            resolveListener();
        }

        // If no fragment matched, fall back to getActivity().
        if (this.listener == null) {
            resolveListener();
        }

        // Marks resolution as done even when no listener was found, so a later view creation does
        // not reject a stored listener.
        listenerResolved = true;
        Objects.toString(listener);

        if (args.getString("MESSAGE_TITLE") != null && titleView != null) {
            titleView.setText(args.getString("MESSAGE_TITLE"));
        }

        // Without a description argument the text from the layout is kept: non-empty text only
        // re-runs updateLayout, while empty text hides both the text view and its scroller.
        if (args.getString("MESSAGE_DESCRIPTION") == null || textView == null) {
            if (textView != null && !TextUtils.isEmpty(textView.getText())) {
                if (scrollView != null) {
                    updateLayout();
                }
            } else if (textView != null && TextUtils.isEmpty(textView.getText())) {
                textView.setVisibility(View.GONE);
                if (scrollView != null) {
                    scrollView.setVisibility(View.GONE);
                }
            }
        } else if (textView != null) {
            // A description argument that is empty hides the text and scroller, and a non-empty
            // one makes both visible and sets the text.
            CharSequence text = args.getString("MESSAGE_DESCRIPTION");
            if (textView != null || !TextUtils.isEmpty(text)) {
                if (TextUtils.isEmpty(text)) {
                    textView.setVisibility(View.GONE);
                    if (scrollView != null) {
                        scrollView.setVisibility(View.GONE);
                    }
                } else {
                    if (scrollView != null) {
                        scrollView.setVisibility(View.VISIBLE);
                    }
                    textView.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(text)) {
                        textView.setText(text);
                    } else {
                        textView.setText(-1);
                    }
                }
            }
        }
        // Runs after the title argument was applied, so a title left empty by both the argument
        // and the layout is removed from the layout.
        if (titleView != null && TextUtils.isEmpty(titleView.getText())) {
            titleView.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops the title and text view references once the view is gone; scrollView keeps its
        // reference.
        super.onDestroyView();

        this.titleView = null;
        this.textView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        Objects.toString(getParentFragment());
        Objects.toString(getActivity());
        if (getActivity() != null) {
            getActivity().isChangingConfigurations();
        }
        Objects.toString(this.listener);
        // After resume, dismisses notify the DismissListener again, undoing the flag set in
        // onSaveInstanceState.
        dismissPending = false;
    }

    /**
     * True between onSaveInstanceState and the next onResume or onDismiss; while true onDismiss
     * skips the DismissListener but still calls DialogCallbacks.
     */
    public boolean dismissPending = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Objects.toString(getParentFragment());
        Objects.toString(getActivity());
        if (getActivity() != null) {
            getActivity().isChangingConfigurations();
        }
        Objects.toString(this.listener);
        super.onSaveInstanceState(outState);

        // Set after the superclass has saved state, so a dismiss arriving while state is saved
        // does not reach the listener.
        dismissPending = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView().addOnLayoutChangeListener(layoutChangeListener);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The parent fragment is preferred as the host; getActivity() is the fallback. The host is read before
        // super.onDismiss runs.
        Object hostForDialog = getParentFragment();
        if (hostForDialog == null) {
            hostForDialog = getActivity();
        }

        super.onDismiss(dialog);

        Objects.toString(getParentFragment());
        Objects.toString(getActivity());
        Objects.toString(hostForDialog);
        if (getActivity() != null) {
            getActivity().isChangingConfigurations();
        }
        Objects.toString(this.listener);

        // During a configuration change neither DialogCallbacks nor the listener is called, and
        // dismissPending is left unchanged.
        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            return;
        }

        if (hostForDialog instanceof DialogCallbacks) {
            ((DialogCallbacks) hostForDialog).onDialogDismissed(this);
        }
        if (this.listener != null) {
            if (!dismissPending && AppUtils.isFragmentAlive(this)) {
                listener.onDismissed((D) this);
            }
        }

        // Reset after each dismiss, so the flag never carries over to a later dismiss of the same
        // instance.
        dismissPending = false;
    }
}
