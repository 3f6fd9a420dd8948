/*
 * Shows the offline downloads screen: on first creation it puts a DownloadsFragment into
 * item_container, and on each resume it reloads user state and reports an offline_downloads screen
 * view. Back presses are handled in tiers: an eligible EligibilityCheck fragment consumes them, a
 * non-empty back stack is popped, and otherwise the offline dialog is shown. The dialog then calls
 * back here, where dismissing runs the base back handling and reconnecting relaunches the splash
 * screen.
 */
package com.alroto.handheld;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.BaseCardView;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.dialog.BaseMessageDialog;
import app.login.BaseStarzActivity;
import app.ui.DownloadsFragment;
import app.update.EligibilityCheck;
import app.filterdrawer.ToolbarHelper;

import java.util.Objects;

public class OfflineActivity extends BaseStarzActivity implements BaseCardView.EditModeListener, app.dialog2.OfflineDialogFragment.OfflineDialogCallback
{
    public OfflineActivity()
    {
        hashCode();
    }

    @Override
    public void onDismissed(app.dialog2.OfflineDialogFragment dialog)
    {
        app.dialog2.OfflineDialogFragment offlineDialog = (app.dialog2.OfflineDialogFragment) dialog;
        // Calls the base back handling rather than this class's onBackPressed, which would show
        // the dialog again whenever the back stack is empty.
        super.onBackPressed();
    }

    @Override
    public ToolbarHelper createDialogHelper()
    {
        ToolbarHelper helper = new ToolbarHelper(this, true);
        // Sets the toolbar title to the downloads string.
        helper.title = getResources().getString(R.string.downloads);

        return helper;
    }

    @Override
    public void onEditModeChanged(boolean editMode)
    {
        // Forwards the edit-mode change only when the fragment found by this lookup implements the
        // listener; otherwise the change is dropped.
        if (AppUtils.findFragmentMatching(this, null, null, 0) instanceof BaseCardView.EditModeListener)
            ((BaseCardView.EditModeListener) AppUtils.findFragmentMatching(this, null, null, 0)).onEditModeChanged(editMode);

    }

    @Override
    public void onBackPressed()
    {

        Fragment visibleFragment = AppUtils.findFragmentMatching(this, null, null, 0);

        // A visible fragment that reports itself eligible takes the back press, so nothing is
        // popped and no dialog appears.
        if (visibleFragment instanceof EligibilityCheck && ((EligibilityCheck) visibleFragment).isEligible())
            return;
            // pop it all off
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
            // show ourselves
        else
            app.dialog2.OfflineDialogFragment.show(this, false);


    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Objects.toString(getIntent());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.offline);
        // After a restore the fragment manager re-adds the saved DownloadsFragment itself, so
        // replacing it again here would recreate it.
        if (savedInstanceState == null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
             androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
             fragmentTransaction.replace(R.id.item_container, new DownloadsFragment(),  "Downloads Fragment Offline Activity");
             fragmentTransaction.commit();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        reloadForUser("OfflineActivity", false);

        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.offline_downloads);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.offline_downloads, false);
    }

    @Override
    public void onReconnect(app.dialog2.OfflineDialogFragment dialog)
    {
        // Reconnecting restarts the app flow through the splash screen.
        SplashActivity.launchSplash(this, false);
    }

    @Override
    public void onViewDownloads(app.dialog2.OfflineDialogFragment dialog)
    {

    }
}
