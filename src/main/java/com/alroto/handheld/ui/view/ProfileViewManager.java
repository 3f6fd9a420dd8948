/*
 * ProfileView variant for managing profiles. init() inflates the manage layout first, so
 * ProfileView.init() finds a child already present, skips its own layout and binds to this one.
 * Select and unselect do nothing.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

public class ProfileViewManager extends ProfileView {
    public ProfileViewManager(Context context) {
        super(context);
    }

    public ProfileViewManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileViewManager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WidgetCardView init() {
        // Must come before super.init(), which reads its controls from child 0.
        FrameLayout.inflate(getContext(), R.layout.profile_card_manage, this);

        return super.init();
    }

    @Override
    public void select(boolean user) {
    }

    @Override
    public void unselect(boolean user) {
    }
}
