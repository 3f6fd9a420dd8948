package com.alroto.handheld.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.account.RoleGroup;
import app.dialog.WidgetSpec;
import app.filterdrawer.CardImageSizing;
import app.norvefen.catalog.ContentType;
import app.ui.model.CastCrewRow;

import java.util.List;
import java.util.Objects;

public class CastNCrewView extends WidgetCardView implements View.OnClickListener {
    /**
     * Single stacked list, taken as this view's first child; it is used only when the grid lists
     * are absent.
     */
    private LinearLayout lstAll;
    private LinearLayout lstNonCast;
    private LinearLayout copyrightGridLayout;
    private LinearLayout lstCastCol1;
    private LinearLayout lstCastCol2;
    /**
     * Row model set by update; every populate method and populateImage read it and expect it to be
     * non-null.
     */
    private CastCrewRow presenter;

    public CastNCrewView(Context context) {
        super(context);
    }

    public CastNCrewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CastNCrewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void createCopyrightText() {
        ViewGroup copyrightViewLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.copyright_view, (isGridMode() ? copyrightGridLayout : lstAll));
        TextView txtCopyright = (TextView) copyrightViewLayout.getChildAt(copyrightViewLayout.getChildCount() - 1);
        txtCopyright.setText(!TextUtils.isEmpty(presenter.item.getCopyrightLine()) ? presenter.item.getCopyrightLine() : "");
    }

    /**
     * Adds a section heading under lstParent: left-aligned in grid mode and centred in stacked
     * mode.
     */
    private void createLabelText(String strLabel, ViewGroup lstParent) {
        ViewGroup labelViewLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.castncrew_view_label_item, lstParent);
        TextView txtLabel = (TextView) labelViewLayout.getChildAt(labelViewLayout.getChildCount() - 1);
        txtLabel.setText(strLabel);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) txtLabel.getLayoutParams();
        params.gravity = (isGridMode() ? Gravity.START : Gravity.CENTER_HORIZONTAL);
        txtLabel.setLayoutParams(params);
    }

    /**
     * Adds one name, tagged with its RoleGroup for onClick. Names that are not last get 5dp of top
     * padding, plus 5dp on the left when needTopPadding is set; every name gets an 18dp bottom
     * margin. For directors [A, B], A gets both paddings and B keeps the layout's own padding.
     */
    private void createNameText(RoleGroup crew, ViewGroup lstParent, boolean isLastChild, boolean needTopPadding) {
        ViewGroup nameViewLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.castncrew_view_name_item, lstParent);
        TextView txtName = (TextView) nameViewLayout.getChildAt(nameViewLayout.getChildCount() - 1);
        txtName.setText(crew.getPrimary().name);
        txtName.setTag(crew);
        txtName.setOnClickListener(this);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) txtName.getLayoutParams();
        params.gravity = (isGridMode() ? Gravity.START : Gravity.CENTER_HORIZONTAL);
        if (!isLastChild) {
            if (needTopPadding) {
                txtName.setPadding(AppUtils.dpToPx(5, getResources()), AppUtils.dpToPx(5, getResources()), 0, 0);
            } else {
                txtName.setPadding(0, AppUtils.dpToPx(5, getResources()), 0, 0);
            }
        }
        params.bottomMargin = AppUtils.dpToPx(18, getResources());
        txtName.setLayoutParams(params);
    }

    /**
     * True only when init found all three grid lists; before init they are null, so this is false.
     */
    private boolean isGridMode() {
        return null != lstNonCast && null != lstCastCol1 && null != lstCastCol2;
    }

    private void populateCast() {
        List<RoleGroup> castRoles = presenter.cast;

        if (castRoles.isEmpty()) {
            return;
        }

        // The cast title is revealed only when the layout defines it and there is at least one
        // cast entry.
        if (null != findViewById(R.id.cast_title)) {
            findViewById(R.id.cast_title).setVisibility(VISIBLE);
        }

        if (!isGridMode()) {
            createLabelText(getResources().getString(R.string.cast), lstAll);
        }

        LinearLayout lstParent;
        // In grid mode cast alternates between the columns by index: with 5 entries, indices 0, 2
        // and 4 go to column 1 and indices 1 and 3 go to column 2.
        for (int i = 0; i < castRoles.size(); i++) {
            if (isGridMode()) {
                lstParent = (i % 2 == 0 ? lstCastCol1 : lstCastCol2);
            } else {
                lstParent = lstAll;
            }
            createNameText(castRoles.get(i), lstParent, false, false);
        }
    }

    private void populateDirector() {
        List<RoleGroup> directors = presenter.directors;

        if (directors.isEmpty()) {
            return;
        }

        // Writers and directors share the non-cast list in grid mode and the single list
        // otherwise.
        LinearLayout lstParent = isGridMode() ? lstNonCast : lstAll;
        createLabelText(String.format(getResources().getString(R.string.directed_by)), lstParent);
        for (int i = 0; i < directors.size(); i++) {
            createNameText(directors.get(i), lstParent, i == directors.size() - 1, true);
        }
    }

    /**
     * Kept as a field so that onAttachedToWindow posts this one instance.
     */
    private Runnable runPopulateImage = new Runnable() {
        @Override
        public void run() {
            populateImage();
        }
    };

    private void populateImage() {
        // Non-movie items get an image only on devices with the tablet flag.
        if (presenter.item.contentType != ContentType.Movie && !AppUtils.hasTabletFlag(getResources())) {
            return;
        }
        // The posted task may run after the view is gone, so it stops without loading.
        if (!AppUtils.isViewAlive(this)) {
            return;
        }

        ImageView imgView = (ImageView) findViewById(R.id.full_screen_image);
        if (null == imgView) {
            return;
        }

        final int measuredHeight = getMeasuredHeight();
        // A width of 0 means no measurement yet, so the host window's width is used instead.
        final int measuredWidth = getMeasuredWidth() <= 0 ? AppUtils.getWindowSize(AppUtils.getHostFromView(CastNCrewView.this)).x : getMeasuredWidth();
        // The requested height is the measured height plus the top-margin dimension.
        final int maxHeight = measuredHeight + (int) getResources().getDimension(R.dimen.movie_detail_cast_crew_image_top_margin);
        String imgURL = ImageHelper.resolveImageUrl(presenter.item, maxHeight, CardImageSizing.CardImageType.Detail_Cropped_Grayed, getResources(), measuredWidth);

        // dontAnimate makes the image appear without Glide's transition.
        final com.bumptech.glide.RequestBuilder<Drawable> requestBuilder = (com.bumptech.glide.RequestBuilder<Drawable>) ImageHelper.loadImage(Glide.with(this), imgURL).dontAnimate();

        imgView.setVisibility(VISIBLE);
        requestBuilder.into(imgView);
    }

    private void populateWriter() {
        List<RoleGroup> writers = presenter.writers;

        if (writers.isEmpty()) {
            return;
        }

        LinearLayout lstParent = isGridMode() ? lstNonCast : lstAll;
        createLabelText(String.format(getResources().getString(R.string.written_by)), lstParent);
        for (int i = 0; i < writers.size(); i++) {
            createNameText(writers.get(i), lstParent, i == writers.size() - 1, true);
        }
    }

    // interface implements

    @Override
    public WidgetSpec getModel() {
        return presenter;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void select(boolean announce) {
    }

    @Override
    public void unselect(boolean announce) {
    }

    @Override
    public WidgetCardView init() {
        // The inflated layout decides the mode: if it lacks the grid list ids, child 0 is used as
        // the single list.
        FrameLayout.inflate(getContext(), R.layout.castncrew_view, this);
        lstNonCast = (LinearLayout) findViewById(R.id.noncast_list);
        lstCastCol1 = (LinearLayout) findViewById(R.id.cast_list_col_1);
        lstCastCol2 = (LinearLayout) findViewById(R.id.cast_list_col_2);

        if (!isGridMode()) {
            lstAll = (LinearLayout) getChildAt(0);
        } else {
            copyrightGridLayout = (LinearLayout) findViewById(R.id.copyright_layout);
        }

        // A negative elevation gives this card a lower Z than siblings left at zero.
        setElevation(-10f);

        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        final ViewGroup.LayoutParams lp = getLayoutParams();
        // Forces full parent width whatever the container assigned; this expects layout params to
        // be set once the view is attached.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(lp);

        // run after layout so the measured size is known
        post(runPopulateImage);
    }

    @Override
    public void onClick(View view) {
        RoleGroup crew = (RoleGroup) view.getTag();
        // -1 is passed as the position because names have no card index.
        BaseCardView.CardListener listener = (BaseCardView.CardListener) getListener();
        if (null != listener) {
            listener.onCardClick(crew, presenter, -1);
        }
    }

    @Override
    public void update(WidgetSpec model) {
        // already populated
        if ((isGridMode() && (lstNonCast.getChildCount() > 0 || lstCastCol1.getChildCount() > 0)) ||
                (!isGridMode() && lstAll.getChildCount() > 2)) {
            Objects.toString(presenter);
            Objects.toString(model);
            isGridMode();
            return;
        }

        // must cast before next call
        presenter = (CastCrewRow) model;

        // Each call appends to the same parents, so in stacked mode the sections appear top to
        // bottom in this order.
        populateWriter();
        populateDirector();
        populateCast();
        createCopyrightText();
    }
}
