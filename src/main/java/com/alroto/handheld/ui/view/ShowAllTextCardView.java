/*
 * Text card that adds a count label to the base text card and fills it from the ItemPresenter's
 * title.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.android.starzcommon.util.ui.BaseTextCardView;

import app.cards.ItemPresenter;
import app.dialog.WidgetSpec;

public class ShowAllTextCardView extends BaseTextCardView {

    public ShowAllTextCardView(Context context) {
        super(context);
    }

    public ShowAllTextCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowAllTextCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public WidgetCardView init() {
        FrameLayout.inflate(getContext(), R.layout.card_view_show_all, this);
        // Inflating first means the count TextView exists for the lookup below; a ripple drawable
        // then becomes the card's foreground.
        super.init();

        txtCount = (TextView) findViewById(R.id.count_text);
        setForeground(getContext().getResources().getDrawable(R.drawable.ripple_effect_rect));
        return this;
    }

    @Override
    public void update(WidgetSpec spec) {
        // After the base update, the spec is cast to ItemPresenter, and its title becomes the
        // count label's text.
        super.update(spec);

        // labelText
        txtCount.setText(((ItemPresenter)spec).title);
    }

    private TextView txtCount;
}
