package app.dialog2;

import android.view.View;

import app.ui.AffiliateAlertFragment;

import app.account.CatalogContent;
import app.login.BaseStarzActivity;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationRequest;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.handheld.dialog.SocialShareDialog;
import com.alroto.handheld.ui.view.BaseCardView;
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
                // Quick view buttons: close, removal from continue watching, play, trailer, share, my list and more info.
                ContentSelectDialog dialog = (ContentSelectDialog) target;
                if (view.getId() == R.id.close) {
                    dialog.dismiss();
                } else if (view.getId() == R.id.remove_watching_layout) {
                    // hides the title from continue watching; the dialog closes once the history is updated
                    com.alroto.android.starzcommon.operationhelper.OperationViewModel.launchWithParam(dialog, dialog.operationListener,
                            com.alroto.android.starzcommon.operationhelper.HistoryOperation.class,
                            new com.alroto.android.starzcommon.operationhelper.HistoryOperation.HistoryParam(true, java.util.Collections.singletonList(dialog.viewModel.series)));
                } else if (view.getId() == R.id.play_layout || view.getId() == R.id.play_trailer_layout) {
                    // play plays the tagged title (or its next episode), the trailer button the title's first preview
                    CatalogContent item = (CatalogContent) view.getTag();
                    OperationPlayback.playFromButton(dialog.getActivity(), view.getId() == R.id.play_layout ? item : item.getPreviews().get(0), dialog.getScreenName());
                } else if (view.getId() == R.id.share_layout) {
                    SocialShareDialog.show(dialog, (CatalogContent) view.getTag());
                } else if (view.getId() == R.id.playlist_layout) {
                    // adds the title to my list, or removes it when it is there; the button is redrawn when the request ends
                    CatalogContent item = (CatalogContent) view.getTag();
                    OperationViewModel.launchWithParam(dialog, dialog.operationListener, OperationRequest.class,
                            new OperationRequest.RemoveParams(item.getContentDetails() == null, new java.util.ArrayList<>(java.util.Collections.singletonList(item))));
                } else if (view.getId() == R.id.more_info_layout) {
                    BaseCardView.helperCardClick((CatalogContent) view.getTag(), null, 0, (BaseStarzActivity) dialog.getActivity(), dialog.getScreenName());
                    dialog.dismiss();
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
