package app.dialog;

import androidx.recyclerview.widget.c0;

/**
 * Selection contract implemented by RowAdapter, where a negative position means no selection.
 */
public interface RowSelectionCallback {

    interface PositionListener {
        void onSelected(int position);
    }

    void clearSelection(boolean animate);
    void setSelection(int position, boolean animate);

    void setScrollListener(c0 row);
}
