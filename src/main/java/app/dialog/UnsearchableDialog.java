/*
 * Dialog that swallows search requests and reports failures while showing instead of letting them
 * escape.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.SearchEvent;

import androidx.annotation.StyleRes;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import reporting.ErrorReporter;

public class UnsearchableDialog extends Dialog {
    public UnsearchableDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    @Override
    public boolean onSearchRequested() {
        boolean debug = AppUtils.isDebug;
        // getSearchEvent exists only from API 23, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SearchEvent e = getSearchEvent();
            StringBuilder sb = new StringBuilder();
            sb.append("SearchEvent.InputDevice:").append(e.getInputDevice());
        }
        // Returning true without calling super marks the request handled, so no search starts from
        // this dialog.
        return true;

    }

    @Override
    public void show() {
        try {
            super.show();
        }
        catch(Exception e){
            // An exception from super.show() is reported along with whether the context is no
            // longer alive, then dismissal is attempted and any exception from dismiss is ignored.
            ErrorReporter.getInstance()
                    .report(new L.UnExpectedBehavior("UnsearchableDialog",
                            "show found invalid context?" + (!AppUtils.isContextAlive(getContext())), e));

            // the dialog could not be shown, so dismiss it
            try {
                dismiss();
            } catch (Exception ignored) {
            }
        }
    }
}
