package app.dialog;


/**
 * Selection contract implemented by RowAdapter, where a negative position means no selection.
 */
public interface RowSelectionCallback {

    interface PositionListener {
        void onSelected(int position);
    }

    void clearSelection(boolean animate);
    void setSelection(int position, boolean animate);

    void setScrollListener(androidx.recyclerview.widget.RecyclerView.OnScrollListener row);
}
