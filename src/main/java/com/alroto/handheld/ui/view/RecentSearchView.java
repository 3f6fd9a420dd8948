/*
 * Row for one recent search query with a title and a delete control. update() binds the
 * RecentSearchItem, writes its query into the title and sets this view as click handler for both
 * controls. onClick then passes the query to the listener as a search when the title is tapped and
 * as a deletion otherwise.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.dialog.WidgetSpec;
import app.ui.model.RecentSearchItem;

public class RecentSearchView extends WidgetCardView implements View.OnClickListener {
    public String TAG = getClass().getSimpleName();
    public RecentSearchItem model;

    public RecentSearchView(Context context) {
        super(context);
    }

    public RecentSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecentSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public RecentSearchItem getModel() {
        return model;
    }

    @Override
    public WidgetCardView init() {
        FrameLayout.inflate(getContext(), R.layout.recent_search_view, this);

        setClipChildren(false);
        setClipToPadding(false);

        return this;
    }

    @Override
    public void onClick(View v) {
        RecentSearchListener listener = (RecentSearchListener) getListener();

        if (model != null) {
            // Any clicked view other than the title, the delete control included, counts as a
            // delete.
            if (v.getId() == R.id.title) {
                listener.onSearchTermClick(model.query);
            } else {
                listener.onSearchTermDelete(model.query);
            }
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public void update(WidgetSpec spec) {
        model = (RecentSearchItem) spec;

        // Click handlers are attached on each update rather than in init, so taps work only after
        // the first bind.
        TextView tv = findViewById(R.id.title);
        tv.setText(model.query);
        tv.setOnClickListener(this);

        findViewById(R.id.delete).setOnClickListener(this);
    }

    @Override
    public void select(boolean user) {
    }

    @Override
    public void unselect(boolean user) {
    }

    public interface RecentSearchListener extends CardListener {
        void onSearchTermClick(String item);

        void onSearchTermDelete(String item);
    }
}
