package app.dialog2;

import android.view.View;

import app.ui.AffiliateAlertFragment;

import com.alroto.handheld.dialog.ContentSelectDialog;
import com.lionsgate.norvefen.R;

/**
 * Shared click listener for dialog close buttons. action selects the branch, and target must be
 * of the type that branch casts to.
 */
public final class ViewAllClickHandler implements View.OnClickListener {
    public final int action;

    public final Object target;

    public ViewAllClickHandler(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                // Quick view buttons: the close button and removal from continue watching are handled here.
                ContentSelectDialog dialog = (ContentSelectDialog) target;
                if (view.getId() == R.id.close) {
                    dialog.dismiss();
                } else if (view.getId() == R.id.remove_watching_layout) {
                    // hides the title from continue watching; the dialog closes once the history is updated
                    com.alroto.android.starzcommon.operationhelper.OperationViewModel.launchWithParam(dialog, dialog.operationListener,
                            com.alroto.android.starzcommon.operationhelper.HistoryOperation.class,
                            new com.alroto.android.starzcommon.operationhelper.HistoryOperation.HistoryParam(true, java.util.Collections.singletonList(dialog.viewModel.series)));
                }
                return;
            }

            case 1: {
                GeoFilterLaunchDialog dialog = (GeoFilterLaunchDialog) target;
                dialog.dismiss();
                return;
            }

            default: {
                AffiliateAlertFragment fragment = (AffiliateAlertFragment) target;
                fragment.dismiss();
                return;
            }
        } // switch
    } // onClick()
} // class ViewAllClickHandler
