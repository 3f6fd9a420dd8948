/*
 * Shows the geo-filter launch message from its own layout and wires its continue and close buttons
 * to click handlers built with this dialog and the value 1; getBackgroundRes supplies the overlay
 * colour.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import app.dialog.BaseMessageDialog;
import com.lionsgate.norvefen.R;

public class GeoFilterLaunchDialog extends BaseMessageDialog<GeoFilterLaunchDialog, GeoFilterLaunchDialog.Listener> {

    public interface Listener extends BaseMessageDialog.DismissListener<GeoFilterLaunchDialog> {
    }

    @Override
    public View createContentView(final LayoutInflater inflater) {
        return inflater.inflate(R.layout.geo_filter_launch_dialog, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registers the base class's layoutChangeListener on the root view before the buttons are
        // wired.
        getView().addOnLayoutChangeListener(layoutChangeListener);
        view.findViewById(R.id.continue_btn).setOnClickListener(new SubscriptionClickListener(this, 1));
        view.findViewById(R.id.close).setOnClickListener(new ViewAllClickHandler(this, 1));
    }

    @Override
    public int getBackgroundRes() {
        return R.color.base_info_dialog_overlay;
    }

    public final static String TAG = GeoFilterLaunchDialog.class.getSimpleName();
}
