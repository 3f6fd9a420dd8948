/*
 * Widget spec without data, drawn by the home navigation view.
 */
package app.ui.model;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.HomeNavView;

import app.dialog.WidgetSpec;

public class HomeNavItem extends WidgetSpec {


    @Override
    public Class<? extends WidgetCardView> getViewClass() {
        return HomeNavView.class;
    }
}
