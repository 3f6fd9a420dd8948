/*
 * Shows an editorial page block as a grid of EditorialCardView cards under a collapsing header
 * that holds a background image and two text lines. newInstance packs the block, the top padding,
 * the grid resource ids and the card view class into the fragment arguments. onCreateView sizes
 * and loads the header image and fades the headline and image as the app bar collapses. Idle
 * operation steps and dialog dismissals both call refreshCards, which redraws the cards currently
 * on screen.
 */
package app.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.EditorialCardView;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.dialog.BaseMessageDialog;
import app.dialog.ListenedFragment;
import app.update.ClassHolder;
import app.account.CatalogContent;
import app.account.PageBlock;

import java.util.List;

public class EditorialDetailFragment extends BaseGridFragment<EditorialDetailFragment, EditorialDetailFragment.EditorialDetailListener> implements ContentSelectDialog.ContentSelectHost {
    public ImageView backgroundImage;
    public LinearLayout headlineContainer;

    public static EditorialDetailFragment newInstance(PageBlock contentGroup, int topPadding) {
        EditorialDetailFragment frag = ListenedFragment.newInstance(EditorialDetailFragment.class, EditorialDetailFragment.EditorialDetailListener.class);
        Bundle b = frag.getArguments();
        b.putInt("TopPadding", topPadding);
        b.putParcelable("GROUP", contentGroup);
        // Resource ids are stored for span count and vertical spacing, not the resolved values.
        b.putInt("SpanCount", R.integer.grid_editorial_col_span);
        b.putInt("CardVertSpan", R.dimen.grid_editorial_vertical_spacing);
        // ClassHolder wraps the card view class so that it can be stored through putParcelable.
        b.putParcelable("GridItemView", new ClassHolder(EditorialCardView.class));
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onDismissed(ContentSelectDialog curDialog) {
        refreshCards();
    }

    @Override
    public void onChanged(OperationViewModel.OperationStateItem step_) {

        final OperationViewModel.OperationState state = step_.owner;
        state.owner.logState(TAG, "onOperationStep");
        final OperationViewModel.OperationStateItem step = step_;
        // An error prompt step transitions with false. Every other step, idle included,
        // transitions with true.
        if (step == state.errorPrompt) {
            state.transition(false, null, this, false);
        } else {
            // Only the idle step refreshes the cards before the transition.
            if (step != state.success && step == state.idle) {
                refreshCards();
            }
            state.transition(true, null, this, false);
        }
    }

    /**
     * Only views that are currently children of the recycler are refreshed. Each child is cast to
     * EditorialCardView, so the grid must hold only that view type.
     */
    public final void refreshCards() {
        // refresh all the cards.
        for (int i = 0; i < gridRecycler.getChildCount(); i += 1) {
            ((EditorialCardView) gridRecycler.getChildAt(i)).refresh();
        }
    }

    @Override
    public String getScreenName() {
        // contentGroup is joined through its string form, e.g. "EditorialDetail-" followed by the
        // block's toString.
        return "EditorialDetail-" + contentGroup;
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public List<CatalogContent> sortContent(List<CatalogContent> dataList) {
        // Although isSortable returns true, the list comes back unchanged, so cards keep the order
        // they were given.
        return dataList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.editorial_grid_fragment, container, false);
        initGrid(v, savedInstanceState);

        // header height: a fixed dimension on tablets, a 16:9 height for the window width otherwise.
        int headerHeight;
        // contentGroup must be a PageBlock here, or the cast throws.
        PageBlock group = (PageBlock) contentGroup;
        if (AppUtils.hasTabletFlag(getResources())) {
            headerHeight = getResources().getDimensionPixelSize(R.dimen.editorial_detail_image_height);
        } else {
            final Point windowSize = AppUtils.getWindowSize(getActivity());
            // At a 16:9 ratio, a 1920-pixel window width gives a 1080-pixel header.
            headerHeight = ImageHelper.AspectRatio.Landscape_16_9.heightForWidth(windowSize.x);
        }

        // set the height of the background.
        backgroundImage = (ImageView) v.findViewById(R.id.background);
        String imageUrl;
        // The background attribute for this device type is tried first, and the other one only
        // when the first is empty. For example, a tablet uses EDITORIAL_BG and falls back to
        // EDITORIAL_BG_MOBILE.
        final String attrName = AppUtils.hasTabletFlag(getResources()) ? "EDITORIAL_BG" : "EDITORIAL_BG_MOBILE";
        imageUrl = group.getAttributeValue(attrName);
        final String altName = AppUtils.hasTabletFlag(getResources()) ? "EDITORIAL_BG_MOBILE" : "EDITORIAL_BG";
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = group.getAttributeValue(altName);
        }
        // The URL is resized to headerHeight, the same height set on the image view below, so the
        // loaded image and its box match.
        imageUrl = ImageHelper.buildResizedUrl(imageUrl, headerHeight);
        ImageHelper.loadImage(com.bumptech.glide.Glide.with(EditorialDetailFragment.this), imageUrl).into(backgroundImage);
        android.view.ViewGroup.LayoutParams params = backgroundImage.getLayoutParams();
        params.height = headerHeight;
        backgroundImage.setLayoutParams(params);

        headlineContainer = (LinearLayout) v.findViewById(R.id.editorial_headline_container);

        // set the titles.
        TextView title = ((TextView) v.findViewById(com.appsflyer.R.id.title));
        // The title view shows the block's subtitle field, and the subtitle view shows its
        // description.
        title.setText(group.subtitle);
        TextView subtitle = ((TextView) v.findViewById(R.id.subtitle));
        subtitle.setText(group.description);

        // watch the offset change. we need to animate the alpha of the containers.
        AppBarLayout appBar = ((AppBarLayout) v.findViewById(R.id.header_bar_layout));
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
                // verticalOffset runs from 0 down to minus the total scroll range, so the ratio
                // runs from 0 to 1. For a range of 400 and an offset of -100, the ratio is 0.25
                // and both views get alpha 0.75.
                final float animMultiplier = Math.abs((float) verticalOffset / (float) appBarLayout.getTotalScrollRange());
                headlineContainer.setAlpha(1f - animMultiplier);
                backgroundImage.setAlpha(1f - animMultiplier);

            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen events are sent after super.onResume() on every call.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.editorial_collection_landing);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.editorial_collection_landing, false);
    }

    @Override
    public boolean checkConnection(CatalogContent content, Context a) {
        // Returns false for every content item and context.
        return false;
    }

    /**
     * Adds no methods. It only gives the listener class passed to ListenedFragment.newInstance a
     * type tied to this fragment.
     */
    public interface EditorialDetailListener extends ListenedFragment.FragmentListener<EditorialDetailFragment> {
    }
}
