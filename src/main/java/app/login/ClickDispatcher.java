/*
 * Sends clicks from several screens through one View.OnClickListener. The constructor stores an
 * owner object and a screen id, and onClick casts the owner to the type its id expects before
 * acting on it. Ids 0 to 7 cover the in-app update, download and storage dialogs, the purchase
 * selector, an affiliate alert, the content detail buttons, a debug link tester and the downloads
 * undo bar. Any other id is treated as the search view's cancel button. An owner of the wrong type
 * for its id fails at the cast.
 */
package app.login;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.LandingActivity;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.ui.view.CustomSearchView;

import java.util.Objects;

import app.account.CatalogContent;
import app.dialog.BaseMessageDialog;
import app.dialog2.DownloadStateDialog;
import app.dialog2.LowStorageDialog;
import app.dialog2.PurchaseSelectorDialog;
import app.ui.AffiliateAlertFragment;
import app.ui.ContentDetailFragment;
import app.ui.DebugFragment;
import app.ui.DownloadsFragment;
import app.update.InAppUpdateViewModel;

// Click handler shared by several screens; id selects the screen and target is its owner
public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Picks the branch in onClick; any value outside 0 to 7 reaches the search-view branch.
     */
    public final int id;
    /**
     * Its runtime type must match the cast in the branch its id selects.
     */
    public final Object target;

    public  ClickDispatcher(final Object target, final int id) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void onClick(final View obj) {
        final int id = this.id;
        final Object target = this.target;
        switch (id) {

            // Clears the query, lets a cancel-aware listener react, hides the keyboard and moves
            // focus to dummy_focus; 8 is View.GONE for both buttons.
            default: {

                final CustomSearchView customSearchView = (CustomSearchView) target;
                customSearchView.searchEditText.setText("");
                final CustomSearchView.InputLengthProvider listener = customSearchView.listener;
                if (listener instanceof CustomSearchView.CancelListener) {
                    ((CustomSearchView.CancelListener) listener).onCancel();
                }
                AppUtils.hideKeyboard((Activity) customSearchView.getContext());
                customSearchView.findViewById(R.id.dummy_focus).requestFocus();
                customSearchView.cancelButton.setVisibility(8);
                customSearchView.clearAllButton.setVisibility(8);
                break;
            }
            case 7: {
                final DownloadsFragment downloadsFragment = (DownloadsFragment) target;
                // The pending hide is cancelled first so it cannot fire after the selection is
                // cleared.
                downloadsFragment.taskRunner.cancel(downloadsFragment.hideUndoRunnable);
                downloadsFragment.viewModel.clearSelection();
                downloadsFragment.animateUndoDialog(Boolean.FALSE, 0);
                break;
            }
            case 6: {
				final DebugFragment debugFragment = (DebugFragment) target;
                final EditText inappCardLinkEdit = debugFragment.inappCardLinkEdit;
                // A missing field or empty input makes the click do nothing.
                if (inappCardLinkEdit == null || TextUtils.isEmpty(inappCardLinkEdit.getText())) {
                    break;
                }
                final String value = debugFragment.inappCardLinkEdit.getText().toString();
                final Uri parse;
                // A parse failure shows both a snackbar and a toast and ends the click.
                try {
                    parse = Uri.parse(value);
                }
                catch (Exception ex) {
                    debugFragment.showSnackbar("Error Uri", false, false);
                    Toast.makeText(debugFragment.getActivity(), "Error Uri : " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Non-hierarchical URIs, such as mailto: ones, are rejected; the rest go through
                // resolveLink and handleLink as a simulated in-app card link.
                if (!parse.isHierarchical()) {
                    debugFragment.showSnackbar("Error Uri", false, false);
                    Toast.makeText(debugFragment.getActivity(), "Invalid Uri", Toast.LENGTH_SHORT).show();
                }
                else {
                    debugFragment.showSnackbar("Catch Me Handling InApp Card Link", false, false);
                    final androidx.fragment.app.FragmentActivity f = debugFragment.getActivity();
                    IntegrationActivity.handleLink(IntegrationActivity.resolveLink(parse, f, "simulateInAppCardLink"), f, "simulateInAppCardLink");
                }
                break;
            }
            case 5: {
				final ContentDetailFragment contentDetailFragment = (ContentDetailFragment) target;
				Objects.requireNonNull(contentDetailFragment);
				// The clicked view's id picks the action, because one dispatcher serves several
				// buttons on the detail screen.
				switch (obj.getId()) {
					case R.id.auth_button: {
						// Only the path with authEnabled false reports the add-to-cart event
						// before starting the flow.
						if (contentDetailFragment.authEnabled) {
							AuthFlowLauncher.startFlow(contentDetailFragment, 4);
							break;
						}
						AppsFlyerReporting.getInstance().sendAddToCartEvent();
						AuthFlowLauncher.startFlow(contentDetailFragment, 1);
						break;
					}
					default: {
						break;
					}

					case R.id.info_button: {
						// The activity is cast only while the fragment is alive.
						if (AppUtils.isFragmentAlive(contentDetailFragment)) {
							((ContentDetailActivity) contentDetailFragment.getActivity()).handleParentInfoClick(contentDetailFragment);
						}
						break;
					}
					case R.id.play_button:
					case R.id.play_button_image: {
						OperationPlayback.playFromButton(contentDetailFragment.getActivity(), contentDetailFragment.content, "Content Details");
						break;
					}
				}
				break;
            }
            case 4: {
                final AffiliateAlertFragment affiliateAlertFragment = (AffiliateAlertFragment) target;
                affiliateAlertFragment.dismiss();
                break;
            }
            case 3: {
				final androidx.fragment.app.DialogFragment purchaseSelectorDialog = (PurchaseSelectorDialog) target;
				Objects.requireNonNull(purchaseSelectorDialog);
				FirebaseTracker.getInstance().sendPurchaseSelectorCloseEvent();
				purchaseSelectorDialog.dismiss();
				break;
            }
            case 2: {
                final LowStorageDialog lowStorageDialog = (LowStorageDialog) target;
                final BaseMessageDialog.DismissListener dismissListener = lowStorageDialog.listener;
                // With no listener the click does nothing and the dialog stays open. Otherwise the
                // listener receives the content stored in the arguments, and dismissPending is set
                // before dismiss.
                if (dismissListener != null) {
                    ((LowStorageDialog.LowStorageDialogListener) dismissListener).onItemSelected(lowStorageDialog, (CatalogContent) lowStorageDialog.getArguments().getParcelable("low_storage.content.id"));
                    lowStorageDialog.dismissPending = true;
                    lowStorageDialog.dismiss();
                    break;
                }
                break;
            }
            case 1: {
                final androidx.fragment.app.DialogFragment downloadStateDialog = (DownloadStateDialog) target;
                downloadStateDialog.dismiss();
                break;
            }
            case 0: {
                final InAppUpdateViewModel upgradeViewModel = ((LandingActivity) target).upgradeViewModel;
                final com.google.android.play.core.appupdate.AppUpdateManager manager = upgradeViewModel.manager;
                // The click is ignored while the update manager is null.
                if (manager != null) {
                    manager.completeUpdate();
                    break;
                }
                break;
            }
        }
    }
}
