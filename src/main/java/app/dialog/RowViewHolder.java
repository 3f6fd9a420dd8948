package app.dialog;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stored in HashSets by RowAdapter, so holders compare by identity.
 */
public class RowViewHolder extends RecyclerView.ViewHolder {

    public RowViewHolder( View v) {
        super(v);
    }

}
