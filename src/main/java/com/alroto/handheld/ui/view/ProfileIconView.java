/*
 * Card showing one profile avatar to choose from. update() binds a ProfileIconItem and loads its
 * image through Glide using the icon's id, and a tap anywhere on the card passes that icon to the
 * ProfileIconListener. Refresh, select and unselect do nothing.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.account.UserProfile;
import app.dialog.WidgetSpec;
import app.ui.model.ProfileIconItem;

public class ProfileIconView extends WidgetCardView implements View.OnClickListener {
    private ProfileIconItem model;
    private ImageView imgAvatar;

    public ProfileIconView(Context context) {
        super(context);
    }

    public ProfileIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WidgetSpec getModel() {
        return model;
    }

    @Override
    public WidgetCardView init() {
        FrameLayout.inflate(getContext(), R.layout.avatar, this);

        setClipChildren(false);
        setClipToPadding(false);
        imgAvatar = findViewById(R.id.avatar_image);

        // Clips the image to its outline, so a shaped background from the layout crops the avatar.
        imgAvatar.setClipToOutline(true);

        setOnClickListener(this);

        return this;
    }

    @Override
    public void onClick(View v) {
        ProfileIconListener listener = (ProfileIconListener) getListener();
        // Taps before the first update() are ignored.
        if (model != null)
            listener.onAvatarClick(model.profile);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void update(WidgetSpec spec) {
        model = (ProfileIconItem) spec;
        // A null profile passes a null id to the loader; the context must be an Activity for the
        // Glide call.
        ImageHelper.loadImageWithTransform(Glide.with((Activity) getContext()), model.profile != null ? model.profile.id : null, true).into(imgAvatar);
    }

    @Override
    public void select(boolean user) {
    }

    @Override
    public void unselect(boolean user) {
    }

    public interface ProfileIconListener extends CardListener {
        void onAvatarClick(UserProfile.ProfileIcon profile);
    }
}
