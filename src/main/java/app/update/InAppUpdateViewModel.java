/*
 * Holds in-app update state across view re-creation. TaskResultListener fills appUpdateInfo,
 * installed and requested when the update check completes. InstallStateListener feeds install
 * states into handleInstallState, and tryStartUpdate launches the Play update flow through manager
 * once a safe UpdateView is attached. A DOWNLOADED state that arrives with no usable view is kept
 * in pendingState. onCleared unregisters the install listener and drops the view.
 */
package app.update;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.InstallStatus;

public class InAppUpdateViewModel extends ViewModel {

    /**
     * null means not set yet. installed is set by each completed update check, and tryStartUpdate
     * does nothing while it is null.
     */
    public Boolean requested;
    public Boolean installed;
    public Boolean notified;
    public boolean attempted;
    public boolean manual;
    public boolean dismissed;

    public InstallStateListener installListener;
    public AppUpdateManager manager;
    public AppUpdateInfo appUpdateInfo;
    public InstallState pendingState = null;
    public InAppUpdateViewModel.UpdateView listener;
    // Whether the Play in-app update API is used on this device, whether its flow was started, and
    // whether a result was already delivered to the view.
    public boolean inAppUpdateSupported;
    public boolean flowStarted;
    public boolean resultDelivered;

    public InAppUpdateViewModel() {
        installListener = new InstallStateListener(this);
    }

    @Override
    public void onCleared() {
        if (manager != null) {
            manager.unregisterListener(installListener);
        }
        listener = null;
    }

    public final void handleInstallState(InstallState state, String what) {
        // Float division of bytes done by total bytes: 50 of 200 gives 0.25. Both 0 gives NaN, and
        // a total of 0 alone gives infinity.
        float percent = 1.0f * state.bytesDownloaded() / state.totalBytesToDownload();

        if (listener != null && listener.isSafe()) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                listener.showInstallBanner(isEnabled());
            } else if (state.installStatus() == InstallStatus.DOWNLOADING || state.installStatus() == InstallStatus.PENDING) {
                notified = Boolean.FALSE; // reset notified
                listener.onProgress(percent, isEnabled());
            }
        } else if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // With no safe view, a finished download is remembered, and other states are dropped.
            pendingState = state;
        }
    }


    public boolean isUpdatePending() {
        return isEnabled() || manual;
    }

    public boolean isEnabled() {
        // null counts as false.
        return requested != null && requested;
    }

    /**
     * Splits text by the regex pattern and parses each piece; any empty or non-integer piece makes
     * the whole result null. For example "1.2.10" with "\\." gives [1, 2, 10], while "1..2" gives
     * null. Trailing empty pieces are dropped by split, so "1.2." gives [1, 2].
     */
    public final Integer[] parseIntegers(String text, String pattern){
        if(TextUtils.isEmpty(text)){
            return null;
        }
        String[] intStrs = text.split(pattern);
         if(intStrs == null || intStrs.length == 0){
             return null;
         }
        Integer[] versionName = new Integer[intStrs.length];

        try{
            for(int i = 0 ; i<intStrs.length ; i++){
                if(TextUtils.isEmpty(intStrs[i])){
                    return null;
                } else{
                    versionName[i] = Integer.parseInt(intStrs[i]);
                }
            }
        } catch (NumberFormatException ex){
            return null;
        }
        return versionName;
    }


    /**
     * synchronized, so calls run one at a time. It returns false and changes nothing until a safe
     * view is attached and the update check has set installed.
     */
    public final synchronized boolean tryStartUpdate() {

        if (listener == null || !listener.isSafe() || installed == null) {
            return false;
        }

        // attempted is set only once the guards pass.
        attempted = true;

        if (installed) {
            try {
                // The update type is 1 when requested is true, else 0. If the view is not a FragmentActivity,
                // the cast throws and the catch reports it through onUpdateResult.
                manager.startUpdateFlowForResult(appUpdateInfo, isEnabled() ? 1 : 0, (FragmentActivity) listener, listener.getRequestCode());
                // Success is reported as soon as the flow launches. The flow's own outcome reaches
                // the activity separately, tagged with getRequestCode.
                listener.onUpdateResult(installed, null);
            } catch (Exception e) {
                listener.onUpdateResult(installed, e);
            }
        } else {
            // No update was available, so installed is false here and the view hears false.
            listener.onUpdateResult(installed, null);
        }

        return true;
    }

    public interface UpdateView {

        boolean isSafe();

        void showInstallBanner(boolean isEnabled);

        void onProgress(float progress, boolean isEnabled);

        int getRequestCode();

        void onUpdateResult(boolean success, Exception exception);
    }

}
