package app.ui;

public class CastDialogFactory extends androidx.mediarouter.app.j_2 {
    public CastDialogFactory() {
    }

    /**
     * Each call returns a new RouteChooserDialogFragment.
     */
    @Override
    public androidx.mediarouter.app.b_2 a() {
        return new RouteChooserDialogFragment();
    }

    @Override
    public androidx.mediarouter.app.i_2 b() { return new androidx.mediarouter.app.i_2(); }
}
