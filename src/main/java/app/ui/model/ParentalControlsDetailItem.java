/*
 * Widget spec wrapping one parental rating for the detail view, which reads its label and code as
 * title and subtitle. Two items are equal when their ratings are equal or both null.
 */
package app.ui.model;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.ParentalControlsDetailView;

import app.api.ParentalControlRequest;
import app.dialog.WidgetSpec;

public class ParentalControlsDetailItem extends WidgetSpec {
    public final ParentalControlRequest.ParentalRating control;

    public ParentalControlsDetailItem(ParentalControlRequest.ParentalRating rating) {
        this.control = rating;
    }

    @Override
    public Class<? extends WidgetCardView> getViewClass() {
        return ParentalControlsDetailView.class;
    }

    /**
     * Both the title and the subtitle are null when no rating is held.
     */
    public String getTitle() {
        return control != null ? control.rating.label : null;
    }

    /**
     * Equality compares controls only. It calls equals on the other item's control when that
     * control is not null.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ParentalControlsDetailItem) {
            ParentalControlRequest.ParentalRating other = ((ParentalControlsDetailItem) o).control;
            // When the other side's rating is null, only an item whose own rating is also null
            // matches.
            return other != null ? other.equals(control) : control == null;
        }
        return false;
    }

    public String getSubtitle() {
        return control != null ? control.rating.code : null;
    }
}
