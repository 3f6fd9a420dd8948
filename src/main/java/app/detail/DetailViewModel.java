package app.detail;

import android.app.Activity;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import app.dialog.BaseViewModel;
import app.dialog.WidgetSpec;

import com.alroto.android.starzcommon.util.AppUtils;

/**
 * View model of the account and list-picking screens. It has no data source of its own: the
 * screen fills items, and a load keeps whatever is there. It does not support refresh (see
 * BaseViewModel.supportsRefresh), so a forced start repopulates from the kept items.
 */
public class DetailViewModel extends BaseViewModel {

    // Tablet in landscape gives 4 columns, tablet in portrait gives 3, anything else gives 2.
    public int getColumnCount(Resources resources) {
        return AppUtils.hasTabletFlag(resources) ? ((AppUtils.isLandscape(resources)) ? 4 : 3) : 2;
    }

    @Override
    public List<WidgetSpec> createItems(Activity activity, Resources res, boolean forceReloadData) {
        synchronized (items) {
            return new ArrayList<>(items);
        }
    }
}
