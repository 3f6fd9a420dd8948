/*
 * Card view that inflates card_view_editmode into itself and then runs BaseCardView's init(); its
 * three constructors only forward their arguments to the base class.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

public class CardViewEditMode_Land extends BaseCardView {

    public CardViewEditMode_Land(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardViewEditMode_Land(Context context) {
        super(context);
    }

    public CardViewEditMode_Land(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public WidgetCardView init() {
        // Inflating first means the card's child views already exist when the base initialisation
        // runs.
        FrameLayout.inflate(getContext(), R.layout.card_view_editmode, this);
        return super.init();
    }
}
