/*
 * Runs one server operation per ViewModel as a small state machine published through LiveData, so
 * a screen can drive it and reattach after it is recreated. The static helpers fetch an operation
 * from a ViewModelProvider scoped to the owner. Through those helpers a screen can start an
 * operation with a param, observe it again, or route an auth-flow result back to it. Setting a
 * param moves the state to makeRequest, which setValue intercepts: it calls the subclass's
 * createRequest and then publishes inProgress. The subclass callback later sets a final or wait
 * state, and the UI calls transition (through start, resume, fail or cancel) to move on until the
 * state is idle again.
 */
package com.alroto.android.starzcommon.operationhelper;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.util.AppUtils;

import app.api.BaseApiRequest;

import com.android.volley.Request;

public abstract class OperationViewModel<REQ, PARAM> extends ViewModel {
    public final String tag = getClass().getSimpleName();
    public boolean started = false;
    /**
     * Built by the overridable createState, so a subclass can supply a state with extra items, as
     * ProfileOperation does.
     */
    public final OperationState state = createState();
    public PARAM param;
    /**
     * Holds the request returned by createRequest while it is pending. The subclass callbacks set
     * it back to null when a response arrives.
     */
    public REQ request;

    /**
     * Observes again every listed operation that is not idle, for example after the owner is
     * recreated while its ViewModels survive. Idle operations are left alone. owner must be a
     * Fragment or a FragmentActivity, as in every helper here that looks up operations.
     */
    public static void launch(LifecycleOwner owner, Observer<OperationStateItem> stateLiveData, Class<? extends OperationViewModel>... classes) {
        for (Class<? extends OperationViewModel> clazz : classes) {
            OperationViewModel<?, ?> operation = (owner instanceof Fragment ? new ViewModelProvider((Fragment) owner) : new ViewModelProvider((FragmentActivity) owner)).get(clazz);
            if (!operation.state.isIdle()) {
                operation.state.observe(owner, stateLiveData);
            }
        }
    }

    /**
     * Routes an auth-flow result to each listed operation that is in activationWait. RESULT_OK
     * moves it to activationSuccess, which sends the request again, as long as canStart agrees.
     * Any other result code moves it to promptInputDismissed. The method returns true if at least
     * one operation was waiting; a different request code always gives false. If canStart refuses,
     * the operation still counts as handled but stays in activationWait.
     */
    public static boolean handleResult(LifecycleOwner ownerSrc, int requestCode, int resultCode, Class<? extends OperationViewModel>... classes) {
        boolean allowParent = false;
        for (Class<? extends OperationViewModel> clazz : classes) {
            OperationViewModel<?, ?> operation = (ownerSrc instanceof Fragment ? new ViewModelProvider((Fragment) ownerSrc) : new ViewModelProvider((FragmentActivity) ownerSrc)).get(clazz);
            boolean requestHandled = false;
            if (requestCode == AuthFlowLauncher.requestCode) {
                requestHandled = operation.state.getValue() == operation.state.activationWait;
                if (requestHandled) {
                    if (resultCode == Activity.RESULT_OK) {
                        // mustBeFinal true is what allows canTransition to leave a wait state such
                        // as activationWait when an owner is given.
                        if (operation.canStart(ownerSrc)) operation.state.transition(true, null, ownerSrc, true);
                    } else operation.state.transition(false, null, ownerSrc, true);
                }
            }
            allowParent = allowParent || requestHandled;
        }
        return allowParent;
    }

    public static <T extends OperationViewModel> T getOperation(LifecycleOwner ownerSrc, Class<T> clazz) {
        OperationViewModel<?, ?> operation = (ownerSrc instanceof Fragment ? new ViewModelProvider((Fragment) ownerSrc) : new ViewModelProvider((FragmentActivity) ownerSrc)).get(clazz);
        // Returns null while the operation is idle, so null also means nothing is running.
        return operation.state.isIdle() ? null : (T) operation;
    }

    public static Observer<OperationStateItem> getStateLiveData(LifecycleOwner owner, Class<? extends OperationViewModel> clazz, String operationId) {
        // Without a LiveDataProvider the owner itself must be the Observer, or the cast fails.
        return (owner instanceof LiveDataProvider) ? ((LiveDataProvider) owner).getLiveData(clazz, operationId) : (Observer<OperationStateItem>) owner;
    }

    public static boolean anyInProgress(LifecycleOwner owner, Class<? extends OperationViewModel>... classes) {
        for (Class<? extends OperationViewModel> clazz : classes) {
            OperationViewModel<?, ?> operation = (owner instanceof Fragment ? new ViewModelProvider((Fragment) owner) : new ViewModelProvider((FragmentActivity) owner)).get(clazz);
            // Any non-idle state counts as in progress, including final and wait states that are
            // still waiting for the UI.
            if (!operation.state.isIdle()) return true;
        }
        return false;
    }

    public OperationViewModel<REQ, PARAM> setParam(PARAM param) {
        this.param = param;
        // makeRequest is a request state and is never published. setValue calls createRequest and
        // publishes inProgress if a request comes back; if none does, the visible state stays as
        // it was.
        state.setState(null, state.makeRequest);
        return this;
    }

    public static <PARAM> boolean launchWithParam(LifecycleOwner owner, Observer<OperationStateItem> stateLiveData, Class<? extends OperationViewModel> clazz, PARAM param) {
        OperationViewModel<?, PARAM> operation = (OperationViewModel<?, PARAM>) (owner instanceof Fragment ? new ViewModelProvider((Fragment) owner) : new ViewModelProvider((FragmentActivity) owner)).get(clazz);
        // Only an idle operation is started. A busy one is left untouched and the method returns
        // false.
        if (operation.state.isIdle()) {
            operation.state.observe(owner, stateLiveData);
            operation.setParam(param);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCleared() {
        started = true;
        // When isCancelable is true, the request is cancelled and the state is reset to idle;
        // otherwise both are kept. onSuccess runs only when a pending request was actually
        // cancelled.
        boolean isCancelable = isCancelable();
        if (completeRequest(isCancelable, !isCancelable)) onSuccess();
    }

    public OperationState createState() {
        return new OperationState(this);
    }

    /**
     * Cancels only (Volley) Request instances. For BaseApiRequest the result of stop decides the
     * return value; other cancellable requests always count as cancelled. keepRequest false also
     * moves the state to idle, which re-enters this method with keepRequest true, so it does not
     * loop. error is cleared in every case.
     */
    public final boolean completeRequest(boolean cancelRequest, boolean keepRequest) {
        boolean canceled = false;
        if (request instanceof Request) {
            if (cancelRequest) {
                if (request instanceof BaseApiRequest) {
                    canceled = ((BaseApiRequest) request).stop(true);
                } else {
                    ((Request<?>) request).cancel();
                    canceled = true;
                }
            }
        }
        if (!keepRequest) {
            state.setState(null, state.idle);
        }
        state.error = null;
        return canceled;
    }

    /**
     * Asked by transition when leaving specialAction: true moves to success, false moves back to
     * inProgress.
     */
    public boolean canApply(LifecycleOwner owner) {
        return true;
    }

    public void logState(String msg, String name) {
    }

    public abstract REQ createRequest();

    public boolean isCancelable() {
        // ModalInfo operations are neither cancelled nor reset in onCleared.
        return !(this instanceof ModalInfo);
    }

    public void onSuccess() {
    }

    /**
     * handleResult checks this before a successful auth result sends the request again.
     */
    public boolean canStart(LifecycleOwner owner) {
        return true;
    }

    /**
     * Each OperationState owns its own item objects, and every check compares them by identity.
     * Request items are consumed by setValue and never published. With an owner given, only final
     * items can be left through transition, and wait items only when mustBeFinal is true.
     */
    public static class OperationState extends LiveData<OperationStateItem> {
        public final OperationStateItem idle = new OperationStateItem(this, "Idle", false, false, false);
        public final OperationStateItem makeRequest = OperationStateItem.createRequest(this, "MakeRequest");
        public final OperationStateItem inProgress = new OperationStateItem(this, "InProgress", false, false, false);
        public final OperationStateItem success = OperationStateItem.createFinal(this, "Success");
        public final OperationStateItem specialAction = OperationStateItem.createFinal(this, "SpecialAction");
        public final OperationStateItem needRenew = OperationStateItem.createFinal(this, "ActivationNeedRenew");
        public final OperationStateItem needAuthChoose = OperationStateItem.createFinal(this, "ActivationNeedAuthChoose");
        public final OperationStateItem needAuthLogin = OperationStateItem.createFinal(this, "ActivationNeedAuthLogin");
        public final OperationStateItem needPayUpdate = OperationStateItem.createFinal(this, "ActivationNeedPayUpdate");
        public final OperationStateItem needResumeSubscription = OperationStateItem.createFinal(this, "ActivationNeedResumeSubscription");
        public final OperationStateItem activationWait = OperationStateItem.createWait(this, "ActivationWait");
        public final OperationStateItem activationSuccess = OperationStateItem.createRequest(this, "ActivationSuccess");
        public final OperationStateItem errorPrompt = OperationStateItem.createFinal(this, "ErrorPromptNeeded");
        public final OperationStateItem errorPromptFromBackend = OperationStateItem.createFinal(this, "ErrorPromptNeededFromBackend");
        public final OperationStateItem promptWait = OperationStateItem.createWait(this, "PromptWait");
        public final OperationStateItem promptInputDismissed = OperationStateItem.createFinal(this, "PromptInputDismissed");
        /**
         * This is the operation whose createRequest and completeRequest setValue calls. It is
         * distinct from the LifecycleOwner passed to the transition methods.
         */
        public final OperationViewModel owner;
        /**
         * Holds the value that was current just before the last switch to idle, so an observer can
         * tell how the operation ended.
         */
        public OperationStateItem previousState;
        public VolleyError error;

        public OperationState(OperationViewModel owner) {
            this.owner = owner;
        }

        public boolean isIdle() {
            // null counts as idle, because the LiveData holds no value until the first setState.
            return getValue() == idle || getValue() == null;
        }

        /**
         * Examples: start(owner) while inProgress is refused because inProgress is neither final
         * nor wait, while resume(owner) in activationWait passes. Without an owner, any non-null
         * state passes and transition decides.
         */
        public boolean canTransition(Boolean success, Object param, LifecycleOwner owner, boolean mustBeFinal) {
            OperationStateItem state = getValue();
            if (state == null) {
                return false;
            }
            // With an owner, only final states (or wait states, when allowed) may be left
            if (owner != null && !state.isFinal && (!mustBeFinal || !state.isWait)) {
                return false;
            }
            return true;
        }

        public OperationStateItem getPreviousState() {
            // Gives a value only while idle; any other state gives null.
            return getValue() == idle ? previousState : null;
        }

        /**
         * error is stored before publishing, so an observer reading state.error sees the error for
         * this state. Off the main thread, postValue later runs the same setValue override on the
         * main thread.
         */
        public final void setState(VolleyError error, OperationStateItem state) {
            this.error = error;
            if (state == idle) previousState = getValue();
            if (AppUtils.isMainThread()) setValue(state);
            else postValue(state);
        }

        /**
         * The default target is idle. Example: in needAuthLogin, resume(owner) passes because the
         * state is final, starts the auth flow with type 2 and moves to activationWait.
         * handleResult then turns RESULT_OK into activationSuccess, which setValue converts into a
         * new request and inProgress. States not listed here, such as idle, inProgress or a
         * subclass's own items, return false without change.
         */
        public boolean transition(Boolean success, Object param, LifecycleOwner owner, boolean mustBeFinal) {
            if (!canTransition(success, param, owner, mustBeFinal)) return false;
            OperationStateItem target = idle;
            if (getValue() == errorPrompt || getValue() == errorPromptFromBackend) {
                // All ok - we get default value "idle"
                if (success != null && success) target = promptWait;
            } else if (getValue() == needAuthChoose || getValue() == needAuthLogin || getValue() == needRenew || getValue() == needPayUpdate || getValue() == needResumeSubscription) {
                int activationType = -1;
                if (getValue() == needAuthChoose) activationType = 0;
                else if (getValue() == needAuthLogin) activationType = 2;
                else if (getValue() == needRenew) activationType = 3;
                else if (getValue() == needPayUpdate) activationType = 7;
                else if (getValue() == needResumeSubscription) activationType = 8;
                if (activationType > -1) {
                    Bundle extras = new Bundle();
                    extras.putBoolean("com.alroto.android.auth.Activity.ForceShowTermsNPrivacy", true);
                    // If the auth flow does not start, errorPrompt is used instead, and
                    // setState(null, ...) leaves it without a VolleyError.
                    if (AuthFlowLauncher.startFlowWithLink(AppUtils.getFragmentHost(owner), activationType, true, false, null, extras)) {
                        target = activationWait;
                    } else target = errorPrompt;
                } else target = errorPrompt;
            } else if (getValue() == activationWait) {
                if (success != null && success) target = activationSuccess;
                else target = promptInputDismissed;
            } else if (getValue() == this.success || getValue() == promptInputDismissed || getValue() == promptWait) {
                target = idle;
            } else if (getValue() == specialAction) {
                // this.owner is the operation, while owner is the caller's LifecycleOwner that
                // canApply receives.
                if (this.owner.canApply(owner)) target = this.success;
                else target = inProgress;
            } else {
                return false;
            }
            setState(null, target);
            return true;
        }

        /**
         * start and fail can leave only final states when an owner is given; resume, cancel and
         * transitionWithFlag can also leave wait states. None of them pass a param, so a
         * transition that needs one must call transition directly.
         */
        public final boolean start(LifecycleOwner owner) {
            return transition(true, null, owner, false);
        }

        public final boolean transitionWithFlag(Boolean success, LifecycleOwner owner) {
            return transition(success, null, owner, true);
        }

        public final boolean resume(LifecycleOwner owner) {
            return transition(true, null, owner, true);
        }

        public final boolean fail(LifecycleOwner owner) {
            return transition(false, null, owner, false);
        }

        public final boolean cancel(LifecycleOwner owner) {
            return transition(false, null, owner, true);
        }

        @Override
        public void setValue(OperationStateItem state) {
            // A request state calls createRequest instead of being published; a null request
            // leaves the visible state unchanged.
            if (state.isRequest) {
                owner.request = owner.createRequest();
                if (owner.request != null) setState(null, inProgress);
            } else {
                // Entering idle cancels any request still pending, whichever code path set idle.
                if (state == idle) owner.completeRequest(true, true);
                onEnter(state);
                super.setValue(state);
            }
        }

        /**
         * Called as a (published) state is entered, before observers see it. Subclasses add the
         * work that entering a state needs.
         */
        public void onEnter(OperationStateItem state) {
        }
    }

    /**
     * Lets an owner supply its own observer for each operation class and id; getStateLiveData uses
     * it.
     */
    public interface LiveDataProvider {
        Observer<OperationStateItem> getLiveData(Class<? extends OperationViewModel> clazz, String operationId);
    }

    /**
     * Each factory sets exactly one of isRequest, isFinal and isWait. idle and inProgress set
     * none, so canTransition refuses to leave them when an owner is given.
     */
    public static final class OperationStateItem {
        public final OperationState owner;
        public final String name;
        public final boolean isRequest;
        public final boolean isFinal;
        public final boolean isWait;

        public OperationStateItem(OperationState owner, String name, boolean isRequest, boolean isFinal, boolean isWait) {
            this.owner = owner;
            this.name = name;
            this.isRequest = isRequest;
            this.isFinal = isFinal;
            this.isWait = isWait;
        }

        public static OperationStateItem createFinal(OperationState owner, String name) {
            return new OperationStateItem(owner, name, false, true, false);
        }

        public static OperationStateItem createRequest(OperationState owner, String name) {
            return new OperationStateItem(owner, name, true, false, false);
        }

        public static OperationStateItem createWait(OperationState owner, String name) {
            return new OperationStateItem(owner, name, false, false, true);
        }

        @Override
        public String toString() {
            return name + "[" + isRequest + "," + isFinal + "]";
        }
    }
}
