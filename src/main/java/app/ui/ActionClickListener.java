/*
 * Handles clicks on the debug screen's buttons, choosing what to do from the action id fixed at
 * construction. Id 0 reads the checked chip of three chip groups and works out whether anything
 * changed. It then hides the panel through the host activity and hands the save to a runnable on
 * the background executor. Id 1 clears downloads, shows a snackbar and schedules a shutdown; any
 * other id opens the GTM preview.
 */
package app.ui;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import app.debugsettings.DebugSettingsManager;
import app.debugsettings.DebugSettingsManager.AuthEnvironment;
import app.debugsettings.DebugSettingsManager.CampaignEntry;
import app.debugsettings.DebugSettingsManager.ProxyEntry;
import app.debugsettings.SaveSettingsRunnable;
import app.dialog.PanelVisibilityListener;
import app.download.BaseDownloadManager;
import app.process.ShutdownAction;
import app.update.AppPrefs;

import java.util.Objects;

public final class ActionClickListener implements View.OnClickListener {
    public final int actionId;
    public final DebugFragment fragment;

    public ActionClickListener(DebugFragment fragment, int actionId) {
        this.actionId = actionId;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (actionId) {
            case 0:
                DebugFragment fragment = this.fragment;
                // Each of the three groups must have a checked chip whose tag holds the matching
                // entry type. With no chip checked, getCheckedChipId gives View.NO_ID,
                // findViewById returns null and getTag would throw.
                AuthEnvironment newAuth = (AuthEnvironment)
                        fragment.environmentsGroup
                                .findViewById(fragment.environmentsGroup.getCheckedChipId())
                                .getTag();
                ProxyEntry newProxy = (ProxyEntry)
                        fragment.countriesGroup
                                .findViewById(fragment.countriesGroup.getCheckedChipId())
                                .getTag();
                CampaignEntry thirdChoice = (CampaignEntry)
                        fragment.ga360CampaignGroup
                                .findViewById(fragment.ga360CampaignGroup.getCheckedChipId())
                                .getTag();
                // A change is reported when clear-cache or force-stop is checked, or when the
                // Chromecast choice differs from the stored preference. It is also reported when
                // the new auth is a different instance from the current one, or when the new proxy
                // is titled "NONE" and is a different instance; comparison is by reference.
                boolean hasChanged = fragment.clearCacheChip.isChecked()
                        || fragment.forceStopChip.isChecked()
                        || DebugSettingsManager.instance.getAuthEnvironment() !=  newAuth
                        || (newProxy.name.equals("NONE") && DebugSettingsManager.instance.getIpProxy() != newProxy)
                        || AppPrefs.isCastUseRelease(fragment.getContext()) != (fragment.chromecastGroup.getCheckedChipId() == R.id.chromecast_prod);
                DebugSettingsManager manager = DebugSettingsManager.instance;
                // Bundles the three choices with the fragment, so the runnable can apply them
                // later as one settings holder.
                SelectionState settingsHolder = new SelectionState(fragment, newAuth, newProxy, thirdChoice);
                Objects.requireNonNull(manager);

                ((PanelVisibilityListener)fragment.getActivity()).onHidden();
                FragmentActivity activity = fragment.getActivity();
                Objects.toString(newAuth);
                fragment.toString();
                Objects.toString(activity);
                // The save runs off the main thread, so onClick returns at once; the runnable
                // receives hasChanged along with the new auth environment and the selection.
                AppUtils.backgroundExecutor.execute(new SaveSettingsRunnable(manager, hasChanged, newAuth, fragment, activity, settingsHolder));

                break;
            case 1:
                fragment = this.fragment;

                Objects.requireNonNull(fragment);
                BaseDownloadManager downloadManager = BaseDownloadManager.instance;
                // With no download manager instance, this action does nothing: no snackbar and no
                // shutdown.
                if (downloadManager != null) {
                    downloadManager.scheduleDeletion(null);
                    BaseDownloadManager.instance.clearOnLogout();
                    fragment.showSnackbar("DOWNLOAD Unregister & Shutdown", false, false);
                    // ShutdownAction is posted to the main thread 5000 ms after the snackbar is
                    // shown.
                    AppUtils.runOnMainThreadDelayed(ShutdownAction.INSTANCE, 5000L, false);
                }
                break;
            default:
                fragment = this.fragment;
                fragment.openGtmPreview(false);
                break;
        }
    }
}
