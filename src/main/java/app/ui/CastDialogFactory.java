/*
 * Media route dialog factory returning RouteChooserDialogFragment for choosing a route and the
 * library's stock controller dialog fragment for controlling one.
 */
package app.ui;

public class CastDialogFactory extends androidx.mediarouter.app.MediaRouteDialogFactory {
    public CastDialogFactory() {
    }

    @Override
    public androidx.mediarouter.app.MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new RouteChooserDialogFragment();
    }

    @Override
    public androidx.mediarouter.app.MediaRouteControllerDialogFragment onCreateControllerDialogFragment() { return new androidx.mediarouter.app.MediaRouteControllerDialogFragment(); }
}
