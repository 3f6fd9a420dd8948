/*
 * Grid card for a catalog item with info, play and playlist actions. init wires the info and
 * playlist buttons to onClick, which maps the clicked view to one of three listener calls, and
 * refresh redraws the playlist indicator after the base refresh. update always ends with refresh,
 * so the indicator matches each newly bound item.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.account.CatalogContent;
import app.dialog.WidgetSpec;
import app.filterdrawer.UiHelpers;
import app.ui.model.GridCardItem;

public class EditorialCardView extends BaseCardView {
    private View      btnInfo;
    private View      btnPlaylist;
    private ImageView imPlaylist;

    public EditorialCardView(Context context) {
        super(context);
    }

    public EditorialCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorialCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WidgetCardView init() {
        inflate(getContext(), R.layout.grid_card_view, this);
        btnInfo = findViewById(R.id.button_info);
        btnPlaylist = findViewById(R.id.button_playlist);
        imPlaylist = findViewById(R.id.playlist_indicator_icon);
        btnInfo.setOnClickListener(this);
        btnPlaylist.setOnClickListener(this);
        return super.init();
    }

    @Override
    public void onClick(View v) {
        // A listener that is set must implement EditorialCardListener for this cast; with none
        // set, clicks are ignored.
        EditorialCardListener listener = (EditorialCardListener) getListener();
        if (listener == null) return;
        if (v == btnInfo) {
            listener.onCardClick(model.item, model, -1);
        } else if (v == this || v == playButton) {
            listener.onCardPlay(model.item, model);
        } else if (v == btnPlaylist) {
            listener.onPlaylistClick(((GridCardItem) model).item);
        }
    }

    public void refresh() {
        // The indicator shows the minus icon when the item has content details and the add icon
        // otherwise, then UiHelpers tags it with the item's playlist state.
        super.refresh();

        // playlist indicator
        imPlaylist.setImageDrawable(getResources().getDrawable(((GridCardItem) model).item.getContentDetails() != null ? R.drawable.ic_minus : R.drawable.ic_add_to_playlist));
        UiHelpers.tagPlaylistState(imPlaylist, ((GridCardItem) model).item);
    }

    @Override
    public void update(WidgetSpec model) {
        super.update(model);
        refresh();
    }

    /**
     * Adds the playlist action to the base card callbacks; onClick passes the item of the bound
     * GridCardItem.
     */
    public interface EditorialCardListener extends CardListener {
        void onPlaylistClick(CatalogContent item);
    }

}
