/*
 * Replaces the library's chooser with a plain MediaRouteChooserDialog that uses this fragment's
 * route selector and closes on a tap outside it.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class RouteChooserDialogFragment extends androidx.mediarouter.app.MediaRouteChooserDialogFragment {

    public androidx.mediarouter.app.MediaRouteChooserDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        dialog = new androidx.mediarouter.app.MediaRouteChooserDialog(context);
        dialog.setRouteSelector(getRouteSelector());
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
