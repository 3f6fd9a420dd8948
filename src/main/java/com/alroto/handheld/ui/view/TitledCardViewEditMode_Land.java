/*
 * Card that differs from BaseCardView only in the layout it inflates before handing off to the
 * base init.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

public class TitledCardViewEditMode_Land extends BaseCardView {

    public TitledCardViewEditMode_Land(Context context) {
        super(context);
    }

    public TitledCardViewEditMode_Land(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitledCardViewEditMode_Land(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public WidgetCardView init() {
        // Inflated before super.init(), whose result is returned unchanged.
        FrameLayout.inflate(getContext(), R.layout.card_view_titled_editmode, this);
        return super.init();
    }
}
