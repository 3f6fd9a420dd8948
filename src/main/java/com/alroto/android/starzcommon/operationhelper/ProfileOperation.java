/*
 * Dispatches on the runtime type of param. A ProfileRequest goes out as a UserProfileRequest
 * answered by profileCallback; anything else is cast to ProfileParam and sent as a
 * ParentalControlRequest answered by callback. For parental changes, loginObserver is attached to
 * the parentalControls cache before sending, and callback either finishes at once or leaves the
 * finish to that observer. ProfilePinState adds three states to the shared machine, so a rejected
 * PIN returns to the UI as pinWrong and a newly entered PIN sends the same ProfileParam again.
 */
package com.alroto.android.starzcommon.operationhelper;

import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtils;

import app.account.ParentalControl;
import app.account.UserProfile;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.api.ParentalControlRequest;
import app.api.UserProfileRequest;
import app.config.ContentRequest;
import app.config.ContentState;
import app.config.UserCache;
import errors.ErrorDescriber;

import java.util.List;
import java.util.Map;

/**
 * Changes parental control ratings for a profile (param ProfileParam), or selects, creates,
 * updates or deletes a profile (param ProfileRequest). Parental changes succeed once
 * parentalControls has refreshed, and a rejected PIN loops through ProfilePinState so the user
 * can enter it again.
 */
public class ProfileOperation extends OperationViewModel<ContentRequest, Object> {
    /**
     * Success waits until parentalControls no longer needs loading; a success notification that
     * arrives while it still does is ignored and the state stays inProgress. A failed refresh
     * becomes errorPrompt carrying the cache's error.
     */
    public Observer<ContentState.Result> loginObserver = new Observer<ContentState.Result>() {
        @Override
        public void onChanged(ContentState.Result status) {
            if (status.isFailed()) {
                request = null;
                state.setState(status.error, state.errorPrompt);
            } else if (status.isSuccess()) {
                if (!UserCache.getInstance().parentalControls.shouldLoad()) {
                    request = null;
                    state.setState(null, state.success);
                }
            }
        }
    };

    @Override
    public void onCleared() {
        super.onCleared();
        UserCache.getInstance().observeAll(loginObserver);
    }

    @Override
    public OperationState createState() {
        // callback and transition cast state to ProfilePinState, so this override is required for
        // the PIN states to work.
        return new ProfilePinState(this);
    }

    public ResponseListener<Map<UserProfile, List<ParentalControl>>> callback = new ResponseListener<Map<UserProfile, List<ParentalControl>>>() {
        @Override
        public void onSuccess(Map<UserProfile, List<ParentalControl>> data, boolean isDelayed, BaseApiRequest.RequestParams requestDescription) {
            // If refresh() returns false, the operation finishes here. If it returns true, request
            // stays set and loginObserver, attached in createRequest, reports the outcome.
            if (!UserCache.getInstance().parentalControls.refresh()) {
                request = null;
                state.setState(null, state.success);
            }
        }

        @Override
        public void onResult(Map<UserProfile, List<ParentalControl>> data, boolean isCache, BaseApiRequest.RequestParams requestDescription) {
        }

        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams requestDescription) {
            UserCache.getInstance().observeAll(loginObserver);
            request = null;
            // PIN was rejected; let the user enter it again
            if (ErrorDescriber.getErrorCode(error) == 1503) {
                state.setState(error, ((ProfilePinState) state).pinWrong);
            } else state.setState(error, state.errorPrompt);
        }

        @Override
        public boolean accept(boolean isCache) {
            return true;
        }
    };

    /**
     * Profile actions end in success as soon as the server accepts them; UserProfileRequest itself
     * reloads the cached profiles or account.
     */
    public ResponseListener<List<UserProfile>> profileCallback = new ResponseListener<List<UserProfile>>() {
        @Override
        public void onSuccess(List<UserProfile> data, boolean isDelayed, BaseApiRequest.RequestParams requestDescription) {
            request = null;
            state.setState(null, state.success);
        }

        @Override
        public void onResult(List<UserProfile> data, boolean isCache, BaseApiRequest.RequestParams requestDescription) {
        }

        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams requestDescription) {
            request = null;
            // Profile actions never enter the PIN loop: every error goes to errorPrompt.
            state.setState(error, state.errorPrompt);
        }

        @Override
        public boolean accept(boolean isCache) {
            return true;
        }
    };

    @Override
    public ContentRequest createRequest() {
        // Any param that is not a ProfileRequest must be a ProfileParam, or the cast below throws.
        if (this.param instanceof ProfileRequest) {
            ProfileRequest param = (ProfileRequest) this.param;
            // The chooser saves a picked avatar file as JPEG.
            UserProfileRequest.UserProfileParams params = new UserProfileRequest.UserProfileParams(param.profile, param.type, param.name, param.iconUrl, param.iconFile, param.iconFile != null ? "JPEG" : null);
            // Deleting the active profile reloads the whole account, so the screen must leave.
            param.flag = params.isDefaultProfile;
            UserProfileRequest request = new UserProfileRequest(AppUtils.appContext, profileCallback, params);
            RequestManager.instance.enqueue(null, request);
            return request;
        }
        ProfileParam param = (ProfileParam) this.param;
        ParentalControlRequest.Operation operation;
        // pin may be null on the first try. After pinWrong it holds what ProfilePinState stored,
        // because pinReceived calls this method again with the same param object.
        operation = new ParentalControlRequest.Operation(ParentalControlRequest.Action.CHANGE, param.profile, param.changes, param.pin);
        ParentalControlRequest request = new ParentalControlRequest(AppUtils.appContext, callback, operation);
        // The observer is attached before enqueue, so it is in place when callback triggers the
        // parentalControls refresh. Each new PIN attempt calls addObserver again.
        UserCache.getInstance().parentalControls.addObserver(loginObserver);
        RequestManager.instance.enqueue(null, request);
        return request;
    }

    /**
     * pin is the only mutable field, written by ProfilePinState when a re-entered PIN arrives.
     */
    public static class ProfileParam {
        public final ParentalControlRequest.Action action;
        public final UserProfile profile;
        public final List<ParentalControlRequest.ParentalRating> changes;
        public String pin; // optional, may be added later

        public ProfileParam(ParentalControlRequest.Action action, UserProfile profile, List<ParentalControlRequest.ParentalRating> changes, String pin) {
            this.action = action;
            this.profile = profile;
            this.pin = pin;
            this.changes = changes;
        }

        @Override
        public String toString() {
            return "Profile:" +
                    "action:" + action + "," +
                    "" + profile;
        }
    }

    public static class ProfileRequest {
        public final UserProfileRequest.UserProfileAction type;
        public final UserProfile profile;
        public final String name;
        public final String iconUrl;
        public final String iconFile;
        public boolean flag; // set when the request is made: the deleted profile was the active one

        public ProfileRequest(UserProfileRequest.UserProfileAction type, UserProfile profile, String name, String iconUrl, String iconFile) {
            this.type = type;
            this.profile = profile;
            this.name = name;
            this.iconUrl = iconUrl;
            this.iconFile = iconFile;
        }

        @Override
        public String toString() {
            return "Profile:" + type + "," + profile;
        }
    }

    /**
     * The PIN loop runs like this. callback sets pinWrong, and transition with success true moves
     * to pinStarted, a wait state that an owner can leave only with mustBeFinal true.
     * transition(true, pin, owner, true) with a non-empty pin stores it and enters pinReceived, a
     * request state, so setValue sends the ProfileParam again. false, null or an empty string
     * gives promptInputDismissed.
     */
    public static class ProfilePinState extends OperationState {
        public final OperationStateItem pinWrong = OperationStateItem.createFinal(this, "PINEntryWasWrong!TryAgain!");
        public final OperationStateItem pinStarted = OperationStateItem.createWait(this, "PINEntryStarted");
        public final OperationStateItem pinReceived = OperationStateItem.createRequest(this, "PINEntryReceived");

        public ProfilePinState(OperationViewModel owner) {
            super(owner);
        }

        @Override
        public boolean transition(Boolean success, Object param, LifecycleOwner owner, boolean mustBeFinal) {
            if (!canTransition(success, param, owner, mustBeFinal)) return false;
            // The base machine is tried first. It returns false for pinWrong and pinStarted, which
            // then fall through to the branches here.
            if (super.transition(success, param, owner, mustBeFinal)) return true;
            else {
                OperationStateItem target;
                OperationStateItem s = getValue();
                if (s == pinWrong) {
                    target = success != null && success ? pinStarted : promptInputDismissed;
                } else if (s == pinStarted) {
                    // param must be a String or null here. The helper methods all pass null, which
                    // always leads to promptInputDismissed.
                    String res = (String) param;
                    target = (!TextUtils.isEmpty(res) && success != null && success) ? pinReceived : promptInputDismissed;
                    // The cast holds because only callback sets pinWrong, and callback answers a
                    // ParentalControlRequest built from a ProfileParam. The pin is stored before
                    // setState so that createRequest, run for pinReceived, sends the new PIN.
                    if (target == pinReceived) ((ProfileParam) ((ProfileOperation) this.owner).param).pin = res;

                } else {
                    return false;
                }
                setState(null, target);
                return true;
            }
        }
    }
}
