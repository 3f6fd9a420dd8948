package snap;

import android.view.View;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.RowSelectionCallback;

/**
 * Snaps a carousel row to its nearest card and reports the card it settled on to the row's
 * selection callback: a settle after a user drag is reported with pulse set, any other settle
 * without. The settle listener is handed to the callback as the row's scroll listener, and the row
 * adapter reports programmatic selections back to it through onSelected.
 */
public class RowSnapHelper extends LinearSnapHelper {
    public final RowSelectionCallback callback;
    public final String tag;
    public RecyclerView recyclerView;
    public int selectedPosition = RecyclerView.NO_POSITION;
    public boolean dragging;

    public final SettleListener settleListener = new SettleListener();

    public class SettleListener extends RecyclerView.OnScrollListener implements RowSelectionCallback.PositionListener {
        @Override
        public void onSelected(int position) {
            selectedPosition = position;
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                dragging = true;
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                boolean userDriven = dragging;
                dragging = false;
                RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                View snapView = layoutManager == null ? null : findSnapView(layoutManager);
                if (snapView == null) {
                    return;
                }
                int position = layoutManager.getPosition(snapView);
                if (position != RecyclerView.NO_POSITION && (position != selectedPosition || userDriven)) {
                    selectedPosition = position;
                    callback.setSelection(position, userDriven);
                }
            }
        }
    }

    public RowSnapHelper(RowSelectionCallback callback, String tag) {
        this.callback = callback;
        this.tag = tag;
    }

    @Override
    public void attachToRecyclerView(RecyclerView view) {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(settleListener);
        }
        super.attachToRecyclerView(view);
        recyclerView = view;
        if (view != null) {
            view.addOnScrollListener(settleListener);
            callback.setScrollListener(settleListener);
        }
    }
}
