/*
 * Binds named items to RecyclerView rows that show each item's name and pass the tapped item to a
 * click listener. Rows are inflated in onCreateViewHolder, and each bind attaches a fresh
 * ItemClickListener holding this adapter and the bound item.
 */
package affiliate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lionsgate.norvefen.R;

import java.util.List;
import java.util.Objects;

import app.account.NamedItem;

public class AffiliateListAdapter extends RecyclerView.Adapter<AffiliateListAdapter.ItemViewHolder> {
    public final OnAffiliateClickListener listener;
    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    public List<NamedItem> affiliates;

    public interface OnAffiliateClickListener {
    }
    public AffiliateListAdapter(List<NamedItem> affiliates, OnAffiliateClickListener listener) {
        this.affiliates = affiliates;
        this.listener = listener;
    }
    @Override
    public int getItemCount() {
        return affiliates == null ? 0 : affiliates.size();
    }
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        NamedItem item = affiliates.get(position);
        Objects.toString(item);
        holder.title.setText(item.getName());
        // A new listener on every bind, so a recycled row reports the item it shows now, not the
        // one it was created for.
        holder.itemView.setOnClickListener(new ItemClickListener(this,item));
    }
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.affiliate_all_item, parent, false);
        return new ItemViewHolder(view);
    }
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ItemViewHolder(View v) {
            super(v);
            title = v.findViewById(com.appsflyer.R.id.title);
        }
    }
}
