/*
 * Contract a card uses to ask the row or list laying it out to handle a focus move, to reach that
 * list, or to cancel its queued scrolling.
 */
package com.alroto.android.starzcommon.util.ui.layoutmanager;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;

public interface RowHost {
    boolean dispatchFocusRequest(WidgetCardView v, int pos, int direction, View vhItem);

    RecyclerView getRecyclerView();

    void cancelPendingScroll();
}
