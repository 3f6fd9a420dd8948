package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class RouteChooserDialogFragment extends androidx.mediarouter.app.b_2 {

    public androidx.mediarouter.app.a_2 dialog;

    @Override
    public Dialog A2(Bundle savedInstanceState) {
        Context context = m1();
        // A new dialog is built on every call and kept in the dialog field.
        dialog = new androidx.mediarouter.app.a_2(context);
        D2();
        dialog.d(D0);
        // Touching outside the dialog cancels it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
