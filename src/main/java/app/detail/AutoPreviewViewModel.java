package app.detail;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.List;

import app.account.CachedModel;
import app.dialog.BaseViewModel;
import app.dialog.WidgetSpec;

/**
 * View model of the auto-preview list. The screen hands in the previewed items and the selected
 * one; a load keeps them, so a recreated screen finds the same list.
 */
public class AutoPreviewViewModel extends BaseViewModel {
    public CachedModel selectedItem;

    /**
     * Height taken at the bottom of the window by the system bars, 0 before the window is
     * attached.
     */
    public int getBottomInset(Activity activity) {
        if (activity == null || activity.getWindow() == null)
            return 0;
        final View decor = activity.getWindow().getDecorView();
        final WindowInsets insets = decor.getRootWindowInsets();
        return insets == null ? 0 : insets.getSystemWindowInsetBottom();
    }

    @Override
    public List<WidgetSpec> createItems(Activity activity, Resources res, boolean forceReloadData) {
        synchronized (items) {
            return new ArrayList<>(items);
        }
    }
}
