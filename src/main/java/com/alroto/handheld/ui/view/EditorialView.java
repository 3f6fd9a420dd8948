/*
 * Editorial row that shows a banner image with a title and subtitle and forwards clicks to an
 * EditorialListener. update stores the item, copies its text, resizes the banner to the item's
 * height and loads the background; onClick sends title-area clicks to onTitleClick with a
 * swimlane-header event, and any other view to onCardClick using the model stored in that view's
 * title tag. select, unselect and refresh do nothing, so the row changes only when update is
 * called.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.reporting.EventStream;

import java.util.Objects;

import app.account.CachedModel;
import app.account.PageBlock;
import app.dialog.WidgetSpec;
import app.ui.model.EditorialItem;

public class EditorialView extends BaseRowView implements View.OnClickListener {
    private ImageView     background;
    private TextView      title;
    private TextView      subtitle;
    private View          more;
    /**
     * Set only by update; it stays null until the first bind, which onClick checks before acting.
     */
    private EditorialItem model;
    private View titleHolder;

    public interface EditorialListener extends BaseCardView.CardListener {
        void onTitleClick(PageBlock block);
    }

    public EditorialView(Context context) {
        super(context);
    }

    public EditorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditorialItem getModel() {
        return model;
    }

    @Override
    public WidgetCardView init() {
        inflate(getContext(), R.layout.editorial_row, this);
        background = findViewById(R.id.background);
        title = findViewById(R.id.title);
        subtitle = findViewById(R.id.subtitle);
        more = findViewById(R.id.more);
        titleHolder = findViewById(R.id.titleHolder);
        titleHolder.setOnClickListener(this);
        return super.init();
    }

    @Override
    public void onClick(View v) {
        EditorialListener listener = (EditorialListener) getListener();
        // With no bound item or no listener the click is dropped without reporting anything.
        if (model == null || listener == null) {
            Objects.toString(v);
            Objects.toString(getContext());
            Objects.toString(model);
            return;
        }

        Objects.toString(model);
        Objects.toString(v);
        Objects.toString(v.getTag(R.id.title));

        // Any view other than titleHolder is treated as a card and must carry its CachedModel
        // under the R.id.title tag.
        if (v == titleHolder) {
            // title action
            listener.onTitleClick(model.content);

            // report titleholder click for swimlane
            EventStream.getInstance().sendSelectedSwimlaneHeaderEvent(EventStreamProperty.swimlane_type_editorial.getTag());
        } else {
            // card action
            listener.onCardClick((CachedModel) v.getTag(R.id.title), model, -1);
        }
    }

    @Override
    public void select(boolean scrolling) {
    }

    @Override
    public void unselect(boolean scrolling) {
    }

    public void update(WidgetSpec model) {
        this.model = (EditorialItem) model;
        // The row title shows the block's subtitle and the subtitle line shows its description.
        title.setText(this.model.content.subtitle);
        subtitle.setText(this.model.content.description);
        ViewGroup.LayoutParams layoutParams = background.getLayoutParams();
        // Layout params are reassigned only when the height changes, so rebinding with the same
        // bannerHeight skips a layout pass.
        if (layoutParams.height != this.model.bannerHeight) {
            layoutParams.height = this.model.bannerHeight;
            background.setLayoutParams(layoutParams);
        }
        ImageHelper.loadImage(Glide.with(this), this.model.backgroundUrl).into(background);
        // The base update runs after the local binding, once the views already hold the new item's
        // content.
        super.update(model);
    }

    public void refresh() {

    }
}
