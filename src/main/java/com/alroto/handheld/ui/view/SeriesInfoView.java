package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import java.util.ArrayList;
import java.util.List;

import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.PageBlock;
import app.config.ContentLoaders;
import app.dialog.WidgetSpec;
import app.update.MetadataBuilder;
import app.ui.model.CardRows;
import app.ui.model.SeriesInfoRow;

import reporting.ErrorReporter;

public class SeriesInfoView extends WidgetCardView implements View.OnClickListener {
    public String TAG = getClass().getSimpleName();

    public SeriesInfoView(Context context) {
        super(context);
    }

    public SeriesInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeriesInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public WidgetCardView init() {
        FrameLayout.inflate(getContext(), R.layout.series_info_view, this);

        // This listener is set only on the trailer button, so onClick does not check which view
        // was tapped.
        findViewById(R.id.trailer_button).setOnClickListener(this);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    @Override
    public void onClick(View v) {
        CardListener listener = getListener();
        if(model == null || !(listener instanceof BaseCardView.CardListener))
            return;
        List<CatalogContent> items = model.item.getPreviews();
        // Previews are copied into a new list before the first is taken; an empty list means no
        // play call.
        ArrayList<CatalogContent> spots = new ArrayList<CatalogContent>(items);
        if(!spots.isEmpty()) {
            CatalogContent uAir = spots.get(0);
            ((BaseCardView.CardListener)listener).onCardPlay(uAir, model);
        }
    }

    @Override
    public void update(WidgetSpec spec) {
        if(!(spec instanceof SeriesInfoRow))
            return;
        model = (SeriesInfoRow) spec;

        // GONE rather than INVISIBLE, so the layout leaves no gap when there are no previews.
        findViewById(R.id.trailer_button).setVisibility(model.item.getPreviews().isEmpty() ? View.GONE : View.VISIBLE);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(model.item.title);
        TextView logline = (TextView) findViewById(R.id.logline);
        logline.setText(model.item.getDescription());
        TextView copyright = (TextView) findViewById(R.id.copyright);
        copyright.setText(model.item.getCopyrightLine());

        TextView segmentedInfo = (TextView) findViewById(R.id.segmented_info);
        MetadataBuilder metadata = new MetadataBuilder(model.item, getResources());
        metadata.addRating();
        metadata.addSeasonCount();
        metadata.addGenres(2);
        metadata.addDuration();
        metadata.addTagline();
        segmentedInfo.setText(metadata.build());

        ImageView imageView = (ImageView) findViewById(R.id.image);
        // The image view may be absent from the layout; when present it is loaded without
        // animation and sized model.imageSize high by model.screenWidth wide.
        if (imageView != null) {
            ImageHelper.loadImage(Glide.with(this), model.imageUrl).dontAnimate().into(imageView);

            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.height = model.imageSize;
            params.width = model.screenWidth;
            imageView.setLayoutParams(params);
        }

        // On later updates the container already has a child, so the block below is skipped and
        // the swimlane keeps the recommendations from the first build.
        ViewGroup popularContainer = (ViewGroup) findViewById(R.id.series_info_popular_container);
        // if did done populating, populate
        if(popularContainer.getChildCount() == 0){
            // The loader's current list is copied so the filtering below does not change the
            // loader's own list.
            List<ContentItem> items = new ArrayList<>(ContentLoaders.instance.userRecommendationLoader.get());
            int size = items.size();
            // Walking backwards keeps lower indexes valid while removing; a size of 3 visits 2, 1,
            // then 0.
            while(--size >= 0){
                ContentItem out = items.get(size);
                // Keeps only entries that are non-null and contain a CatalogContent.
                if(out == null || out.findItemOfType(CatalogContent.class) == null)
                    items.remove(size);
            }
            WidgetSpec rowPresenter = CardRows.buildSimpleSwimlane(
                    items, getResources().getString(R.string.recommended_for_you),
                    PageBlock.BlockType.Recommended.name(), true,
                    getResources().getDimensionPixelSize(R.dimen.card_height_home_swimlane),
                    model.listener,
                    (Activity) getContext(),
                    getResources(), -1, null, null);
            // A null row is reported with the filtered item count, and no view is added.
            if(rowPresenter != null)
                popularContainer.addView(rowPresenter.createView(getContext()));
            else
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior(TAG, "Null RowPresenter " + items.size()));
        }

    }

    // == APIs ==

    public SeriesInfoRow model;
    @Override
    public SeriesInfoRow getModel() {
        return model;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void select(boolean status) {

    }

    @Override
    public void unselect(boolean status) {

    }
    // == === ==

}
