/*
 * List card that shows a catalog item's name and a metadata line built per content type, aligned
 * inside its root by the item's gravity. update binds through the base class, applies gravity,
 * then refreshes the texts.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.account.CatalogContent;
import app.cards.CardPresenter;
import app.norvefen.catalog.ContentType;
import app.dialog.WidgetSpec;
import app.ui.model.GridCardItem;
import app.update.MetadataBuilder;

public class ListCardView extends BaseCardView {

    // show title
    private TextView title;

    public ListCardView(Context context) { super(context); }
    public ListCardView(Context context, AttributeSet attrs) { super(context, attrs); }
    public ListCardView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    public WidgetCardView init() {
        FrameLayout.inflate(getContext(), R.layout.list_card_view, this);

        title = findViewById(R.id.info_item_title);

        return super.init();
    }

    @Override
    public void onClick(View v) {
        // Cards without a badge use the base click; badged cards call onCardClick directly with
        // position -1.
        if ( ! model.hasBadge) {
            super.onClick(v);
            return;
        }

        CardListener l = (CardListener) getListener();
        // With no listener a badged card ignores the tap.
        if (l == null) return;
        CardPresenter cp = model;
        l.onCardClick(cp.item, cp, -1);
    }

    @Override
    public void refresh() {
        super.refresh();
        // The title is refreshed from the bound GridCardItem on each refresh.
        title.setText(((GridCardItem)model).item.getName());
        TextView vType = (TextView) findViewById(R.id.info_item_details);

        CatalogContent item = ((GridCardItem)model).item;

        // The details view is optional; when the layout lacks it no metadata is built.
        if(vType != null) {
			MetadataBuilder b = new MetadataBuilder(item, getResources());

			ContentType type = item.contentType;

			// Movies, episodes and bonus items get duration plus episode range, seasoned series
			// get episode count plus range, and other types add nothing before build.
			if(type == ContentType.Movie) {
				b.addDuration();
				b.addEpisodeRange(false);

			} else if(type == ContentType.SeriesSeasoned) {
				b.addEpisodeCount();
				b.addEpisodeRange(false);

			} else if(type == ContentType.Episode) {
				b.addDuration();
				b.addEpisodeRange(false);

			} else if(type == ContentType.Bonus) {
				b.addDuration();
				b.addEpisodeRange(false);

			}

            vType.setText(b.build());
        }
    }

    @Override
    public void update(WidgetSpec m) {
        super.update(m);
        // The root view from the base card takes the item's gravity inside its FrameLayout parent.
        FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) root.getLayoutParams();
        rlp.gravity = ((GridCardItem)model).gravity;
        root.setLayoutParams(rlp);
        // Refresh runs after gravity is set, so the texts match the newly bound item.
        refresh();
    }
}
