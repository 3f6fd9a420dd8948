/*
 * One click listener class serves several screens and picks its behaviour from an integer action
 * code fixed at construction. target must be the type that matches the code, or the cast in
 * onClick throws ClassCastException. Codes 0 and 2 dismiss a dialog, 1 forwards a delete request
 * from a low-storage dialog, 3 hides the bottom-nav banner, 4 shows a snackbar, 5 clears a search
 * field, and any other value clears a filter drawer.
 */
package app.dialog2;

import android.view.View;

import app.account.CatalogContent;
import app.dialog.BaseMessageDialog;
import app.filterdrawer.FilterDrawer;
import app.ui.AffiliateAlertFragment;
import app.ui.DebugFragment;
import app.ui.MainBottomNavController;

import com.alroto.handheld.ui.view.CustomSearchView;

public final class DismissOrClearClickListener implements View.OnClickListener {

    /**
     * Values outside 0 to 5 all fall through to the default filter-drawer branch.
     */
    public final int action;
    public final Object target;

    public DismissOrClearClickListener(final Object target, final int action) {
        this.action = action;
        this.target = target;
    }


    @Override
    public final void onClick(final View v) {
        switch(action) {
            case 0: { final DownloadStateDialog dialog = (DownloadStateDialog)target; dialog.dismiss(); } break;
            case 1: {
                final LowStorageDialog dialog = (LowStorageDialog) target;
                final BaseMessageDialog.DismissListener dismissListener = dialog.listener;
                // With no listener the low-storage dialog stays open; otherwise the content passed
                // on is read from the dialog's own arguments.
                if (dismissListener != null) {
                    ((LowStorageDialog.LowStorageDialogListener) dismissListener).onDeleteRequest(dialog, (CatalogContent) dialog.getArguments().getParcelable("low_storage.content.id"));
                    dialog.dismissPending = true;
                    dialog.dismiss();
                }
            } break;
            case 2: { final AffiliateAlertFragment dialog = (AffiliateAlertFragment) target; dialog.dismiss(); } break;
            case 3: {
                ((MainBottomNavController) target).bannerLayout.setVisibility(View.GONE);
                // The flag is static, so banner suppression outlasts this controller instance.
                MainBottomNavController.suppressBanner = true;
            }  break;
            case 4: { final DebugFragment debugFragment = (DebugFragment) target; debugFragment.showSnackbar("Cache Cleared", true, true); } break;
            case 5: {
                final CustomSearchView searchView = (CustomSearchView) target;
                searchView.searchEditText.setText("");
                CustomSearchView.InputLengthProvider searchListener = searchView.listener;
                // The field is emptied even when the listener does not support clear-all; focus
                // then returns to the field for new input.
                if (searchListener instanceof CustomSearchView.ClearAllListener) {
                    ((CustomSearchView.ClearAllListener) searchListener).onClearAll();
                }
                searchView.searchEditText.requestFocus();
            } break;
            default: { final FilterDrawer filterDrawer = (FilterDrawer) target; filterDrawer.clearFilters(true);}
        }
    }


}
