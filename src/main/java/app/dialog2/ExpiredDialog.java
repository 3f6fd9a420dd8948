/*
 * Shows the expired-download prompt as a BaseMessageDialog: createContentView inflates its layout,
 * onViewCreated wires its four buttons to click handlers built with this dialog, and onResume
 * reports a downloads-expired screen view. In offline mode, onViewCreated reshapes the same layout
 * so that removing the download becomes the main action.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.account.CatalogContent;
import app.dialog.BaseMessageDialog;
import app.login.CloseClick;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.reporting.EventStream;

/**
 * Dialog for an expired download. Listener callbacks receive both the dialog and the CatalogContent
 * they concern.
 */
public class ExpiredDialog extends BaseMessageDialog<ExpiredDialog, ExpiredDialog.Listener> {
    public static final int DEFAULT_MODE = 0;

    public interface Listener extends BaseMessageDialog.DismissListener<ExpiredDialog> {
        void onDownload(ExpiredDialog dialog, CatalogContent playable);

        void onRemove(ExpiredDialog dialog, CatalogContent playable);

        void onCancel(ExpiredDialog dialog, CatalogContent playable);
    }


    @Override
    public View createContentView(LayoutInflater inflater) {
        // Inflated with a null parent, so the XML root's layout params are not resolved against a
        // container here; the base class decides where this view goes.
        View containerView = inflater.inflate(R.layout.expired_dialog, null);

        return containerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent from onResume rather than onCreate, so the screen view is reported again each time
        // the dialog comes back to the foreground, for example after the app was in the
        // background.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.downloads_expired);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Hooks the base class's layoutChangeListener onto the root view, as GeoFilterLaunchDialog
        // and TrackSelectorDialog also do in onViewCreated.
        getView().addOnLayoutChangeListener(layoutChangeListener);

        // Each handler receives this dialog and an int (1 for cancel, 0 for the others); what the
        // int means is up to each handler's class.
        view.findViewById(R.id.download).setOnClickListener(new DialogActionListener(this, 0));
        view.findViewById(R.id.remove).setOnClickListener(new MenuActionListener(this, 0));
        view.findViewById(R.id.cancel).setOnClickListener(new CloseClick(this, 1));
        view.findViewById(R.id.close).setOnClickListener(new SettingsActionListener(this, 0));

        TextView dialogText = (TextView) view.findViewById(R.id.dialog_text);

        // When AppUtils.isOfflineMode() holds, the download button is hidden, remove is restyled as
        // the primary red button, and the text asks the user to go online to download.
        if (AppUtils.isOfflineMode()) {
            // GONE rather than INVISIBLE, so the hidden download button takes no space in the
            // layout.
            view.findViewById(R.id.download).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.remove)).setTextAppearance(requireContext(), R.style.button_primary);
            ((TextView) view.findViewById(R.id.remove)).setBackground(getResources().getDrawable(R.drawable.button_selector_red_rounded));
            dialogText.setText(getResources().getString(R.string.please_go_online_download));
        }
    }

    @Override
    public int getBackgroundRes() {
        return R.color.base_info_dialog_overlay;
    }
}
