/*
 * Profile card on a profile picker: it shows either an existing profile, with its name and a
 * circle-cropped icon bordered when it is the account's active profile, or an add slot. init()
 * inflates the selection layout only while the view is empty, so a subclass that inflates first
 * supplies its own layout, and controls are read from the first child. A tap on the card or the
 * avatar goes to manage, add or edit depending on the bound ProfileItem, and refresh() just binds
 * the current item again.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.account.BaseModel;
import app.account.UserAccount;
import app.account.UserProfile;
import app.dialog.WidgetSpec;
import app.ui.model.ProfileItem;

import com.bumptech.glide.request.RequestOptions;

public class ProfileView extends WidgetCardView implements View.OnClickListener {
    private ProfileItem model;
    private ViewGroup root;
    private ImageView imgAvatar;
    private TextView txtTitle;
    private ImageView editMask;
    private ImageView editVector;

    public ProfileView(Context context) {
        super(context);
    }


    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WidgetSpec getModel() {
        return model;
    }

    @Override
    public WidgetCardView init() {
        if (getChildCount() == 0) {
            FrameLayout.inflate(getContext(), R.layout.profile_card_select, this);
        }

        setClipChildren(false);
        setClipToPadding(false);

        // The first child is taken as the root, so whichever layout was inflated first supplies
        // the controls.
        root = (ViewGroup) getChildAt(0);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        imgAvatar = root.findViewById(R.id.profile_icon);
        txtTitle = root.findViewById(R.id.profile_name);
        editMask = root.findViewById(R.id.edit_mask);
        editVector = root.findViewById(R.id.edit_vector);

        imgAvatar.setOnClickListener(this);
        setOnClickListener(this);

        return this;
    }

    @Override
    public void onClick(View v) {
        if (v == this || v == imgAvatar) {
            Log.d(WidgetCardView.class.getSimpleName(), "onClick() " + v);
            UserProfile profile = model.profiles;
            ProfileListener listener = (ProfileListener) getListener();
            // A profile in managing mode goes to onManageProfile, a missing profile to
            // onAddProfile, any other profile to onEditProfile.
            if (model.profiles != null && model.managing)
                listener.onManageProfile(model);
            else if (model.profiles == null)
                listener.onAddProfile();
            else
                listener.onEditProfile(model);
        }
    }

    @Override
    public void refresh() {
        update(model);
    }

    @Override
    public void update(WidgetSpec spec) {
        model = (ProfileItem) spec;
        {
            String title = model.profiles != null ? model.profiles.name : null;
            // A profile with no name is drawn as the add slot, the same as no profile, and the
            // edit overlays are hidden.
            if (title == null) {
                imgAvatar.setImageResource(R.drawable.ic_avatar_add);
                txtTitle.setText(null);
                editMask.setVisibility(View.GONE);
                editVector.setVisibility(View.GONE);
            } else {
                txtTitle.setText(title);
                ImageHelper.loadImageWithTransform(Glide.with((Activity) getContext()), model.profiles != null ? model.profiles.getIconUrl() : null, true).apply(RequestOptions.circleCropTransform()).into(imgAvatar);
            }
            // The active check compares object identity with the account's activeProfile, so an
            // equal but separate profile object gets no border.
            boolean activeProfile = model.profiles != null && BaseModel.loadInstance(UserAccount.class, false, null, null).activeProfile == model.profiles;
            if (activeProfile)
                imgAvatar.setBackgroundResource(R.drawable.round_image_view_border);
            else
                imgAvatar.setBackgroundResource(0);
        }
    }

    @Override
    public void select(boolean user) {
    }

    @Override
    public void unselect(boolean user) {
    }

    public interface ProfileListener extends CardListener {

        void onManageProfile(ProfileItem profile);

        void onAddProfile();

        void onEditProfile(ProfileItem profile);
    }
}
