/*
 * Card view whose init() inflates the card_view_titled_editmode layout into itself and then
 * returns the base initialisation result; the constructors only pass through to BaseCardView.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

public class TitledCardViewEditMode_Port extends BaseCardView {
    public TitledCardViewEditMode_Port(Context ctx) {
        super(ctx);
    }

    @Override
    public WidgetCardView init() {
        // This view is the inflation root, so the layout's views become its children before
        // super.init() runs.
        FrameLayout.inflate(this.getContext(), R.layout.card_view_titled_editmode, this);
        return super.init();
    }

    public TitledCardViewEditMode_Port(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public TitledCardViewEditMode_Port(Context ctx, AttributeSet attrs, int defStyleAttrs) {
        super(ctx, attrs, defStyleAttrs);
    }
}
