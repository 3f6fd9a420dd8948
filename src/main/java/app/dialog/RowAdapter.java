/*
 * Backs a RecyclerView row of WidgetCardView cards built from WidgetSpec items. Each card is
 * created by reflection from the classes passed to the constructor, and a view type is that
 * class's index in viewTypes. With infinite set and more than one item, the row reports
 * Integer.MAX_VALUE positions and maps each one onto items by modulo. A full bind tags each card
 * with its position, which isFirst, isLast and getPosition read back. setItems clears ready, so
 * the SelectAfterLayout posted on the next attach applies selectedPosition once layout exists.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.android.starzcommon.util.ui.layoutmanager.RowListLayoutManager;
import com.alroto.handheld.ui.view.BaseRowView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RowAdapter extends RecyclerView.Adapter implements RowSelectionCallback {

    public interface RowEventListener {
        void onRowSelected(int position);
    }

    public interface RowDetachListener {

    }

    /**
     * Payload sent by refreshAll; any non-empty payload list makes the payload bind call refresh()
     * instead of update().
     */
    public static final String REFRESH_PAYLOAD = new String("DUMMY_FOR_REFRESH");

    public String tag = "RecAdapter";
    public final List<WidgetSpec> items = new ArrayList<>();
    public Context context;
    public boolean infinite = false;
    public boolean stableIds = false;

    /**
     * Cleared by setItems and set again by the first SelectAfterLayout that runs after it.
     */
    public boolean ready = true;

    /**
     * Becomes -1 after clearSelection; selectNext and clearSelection do nothing while it is
     * negative.
     */
    public int selectedPosition;
    /**
     * Position whose card was not laid out when the selection was applied; SelectAfterLayout
     * retries it on later attachments.
     */
    public Integer pendingPosition;

    public RecyclerView recyclerView;

    public RowEventListener itemSelectedListener = null;
    public View.OnClickListener clickListener = null;
    public View.OnKeyListener keyListener = null;
    public View.OnFocusChangeListener focusListener = null;
    public RowDetachListener detachListener = null;

    public RecyclerView.OnScrollListener scrollListener = null;

    /**
     * Every created holder is added here and dropped only on detach, while boundHolders also loses
     * holders on recycle; within this class both feed log lines.
     */
    public final Set<RowViewHolder> attachedHolders = new HashSet<>();
    public final Set<RowViewHolder> boundHolders = new HashSet<>();
    /**
     * A class's index in this list is its view type, which getItemViewType returns and
     * onCreateViewHolder turns back into a class.
     */
    public final List<Class<? extends WidgetCardView>> viewTypes = new ArrayList<>();


    public RowAdapter(Context context, Class<? extends WidgetCardView>... viewTypes) {
        this(context, null, null, null,viewTypes);
    }

    public RowAdapter(Context context, View.OnKeyListener keyListener, View.OnClickListener clickListener, View.OnFocusChangeListener focusListener, Class<? extends WidgetCardView>... viewTypes) {
        super();
        this.context = context;
        this.clickListener = clickListener;
        this.keyListener = keyListener;
        this.focusListener = focusListener;
        // A null varargs array leaves viewTypes empty, so getItemViewType returns 0 for every
        // position.
        if(viewTypes == null)
            return;
        for (int i = 0, viewTypesLength = viewTypes.length; i < viewTypesLength; i++) {
            Class<? extends WidgetCardView> type = viewTypes[i];
            this.viewTypes.add(type);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int posy, List payloads) {

        RowViewHolder rowHolder = (RowViewHolder) holder;
        // An empty payload list falls through to the full bind; otherwise the card only refreshes,
        // and the position tag and spec are left as they were.
        if(payloads == null || payloads.size() <1) {
            super.onBindViewHolder(holder, posy, payloads);
            return;
        }

        L.d(tag,"BIND payload single holder "+rowHolder+" payloads "+payloads);


        ((WidgetCardView) rowHolder.itemView).refresh();


    }


    @SuppressWarnings("WeakerAccess")
    public WidgetCardView findViewAt(int pos) {
        // Takes a raw layout position, not an index into items, and returns null when no holder
        // sits there.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(pos);
        if(holder == null)
            return null;
        return (WidgetCardView) holder.itemView;
    }


    public WidgetSpec getItem(int posy) {
        // In infinite mode any position maps into items by modulo, e.g. 7 with three items gives
        // index 1; in finite mode a position past the end gives null.
        if(items.size() == 0 || (!infinite && posy >= items.size()))
            return null;

        else
            return(items.get(infinite ? posy % items.size() : posy));
    }

    public int getRealItemCount(){
        // Count of distinct items; in finite mode getItemCount() equals items.size().
        return !infinite ? getItemCount() : items.size();
    }
    @Override
    public int getItemCount() {
        if (items == null || items.isEmpty())
            return 0;
        else
            return isInfinite() ? Integer.MAX_VALUE : items.size();
    }

    @Override
    public long getItemId(int posy) {
        // Item hash codes serve as ids only when stableIds is set and the row is finite; otherwise
        // the base adapter's id is used.
        return (infinite || !stableIds) ? super.getItemId(posy) : items.get(posy).hashCode();

    }

    @Override
    public int getItemViewType(int posy) {

        if(viewTypes.isEmpty()){
            return 0;
        }

        WidgetSpec spec = getItem(posy);

        if (spec == null) {
            return 0;

        }

        Class cls = spec.getViewClass();
        int whereAreYou = viewTypes.indexOf(cls);
        return whereAreYou;
    }


    public boolean hasRecyclerView() {
        return recyclerView != null;
    }
    public boolean isInfinite() {
        // infinite scrolling only applies when there is more than one item
        return infinite && items.size() > 1;
    }

    public boolean isFirst(View v) {
        // Both read the tag set in the full bind; isLast compares the raw position with
        // items.size() - 1, not a modulo index.
        return v != null && v.getTag(R.id.recycler_item_position) != null
                && ((Integer)v.getTag(R.id.recycler_item_position)) == 0;
    }

    public boolean isLast(View v) {
        return v != null && v.getTag(R.id.recycler_item_position) != null
                && ((Integer)v.getTag(R.id.recycler_item_position)) == items.size() - 1;
    }

    public void refreshAll() {
        // Covers positions 0 to items.size() - 1, and each bound card there takes the refresh()
        // path.
        notifyItemRangeChanged(0, items.size(),REFRESH_PAYLOAD);
    }

    /**
     * Removes exists by equality, then inserts replacement at position. With a
     * RowListLayoutManager, its rowHeight is reset to -1 and the whole set is notified instead of
     * a single remove or insert.
     */
    public void replaceItem(int position, WidgetSpec exists, WidgetSpec replacement, boolean notifyUi){
        // Remove the old item...
        if (exists != null) {
            items.remove(exists);
            if (notifyUi) {
                if (recyclerView != null && this.recyclerView.getLayoutManager() instanceof RowListLayoutManager) {
                    ((RowListLayoutManager)this.recyclerView.getLayoutManager()).rowHeight = -1;
                    notifyDataSetChanged();
                }
                else
                    notifyItemRemoved(position);
            }

        }

        // ...and insert the replacement at the same position.
        if (replacement != null) {
            // Clamped to the list end, e.g. position 5 with three items left inserts at index 3.
            if (position > items.size()) position = items.size();
            items.add(position, replacement);
            if (notifyUi) {
                if (recyclerView != null && this.recyclerView.getLayoutManager() instanceof RowListLayoutManager){
                    ((RowListLayoutManager)this.recyclerView.getLayoutManager()).rowHeight = -1;
                    notifyDataSetChanged();
                }
                else
                    notifyItemInserted(position);
            }
        }

    }

    /**
     * Appends "-" plus ourTag unless tag already contains it as a substring; e.g. "Home" gives
     * "RecAdapter-Home", while "Adapter" is already contained and changes nothing.
     */
    public RowAdapter addTag(String ourTag) {

        // avoid adding the same tag twice
        if(!tag.contains(ourTag))
            tag+="-"+ourTag;
        return this;

    }

    /**
     * Also tells the scroll listener when it implements PositionListener; no card is selected or
     * unselected here.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        if(scrollListener instanceof PositionListener) {
            ((PositionListener)scrollListener).onSelected(position);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {

        RowViewHolder vh = null;

        // A type past the registered classes is only logged here, and viewTypes.get below then
        // throws IndexOutOfBoundsException.
        if(viewType >= viewTypes.size()){
            L.d("BUG_464","UNEXPECTED bad view type "+viewType+" when have "+viewTypes);
        }


        Class<? extends WidgetCardView> clazz =  viewTypes.get(viewType);
        try {
            // Every card class needs a public constructor taking a Context. Any reflection failure
            // is rethrown with its cause.
            Constructor<? extends WidgetCardView> prop = clazz.getConstructor(Context.class);
            View created = prop.newInstance( context).init();

            vh = new RowViewHolder(created );
            // Listeners are attached once, at creation, so changing clickListener, keyListener or
            // focusListener later affects only holders created afterwards.
            if(clickListener != null)
                vh.itemView.setOnClickListener(clickListener);
            if(keyListener != null)
                vh.itemView.setOnKeyListener(keyListener);

            if(focusListener != null)
                vh.itemView.setOnFocusChangeListener(focusListener);

            attachedHolders.add(vh);
            L.d(tag,"addAttached ITEM OVER MAXIMUM total "+(attachedHolders.size()));
            L.d(tag,"addAttached bound ITEM OVER MAXIMUM total "+(boundHolders.size()));



        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Cannot create card view " + clazz, e);
        }


        return vh;

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);

        // findViewAt uses this field without a null check, so it needs the adapter to be attached.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {

        super.onDetachedFromRecyclerView(recyclerView);

        attachedHolders.clear();
        boundHolders.clear();
        this.recyclerView = null;

        // detachListener must also implement BaseRowView.DetachHandler, or this cast throws
        // ClassCastException.
        if(detachListener!=null)
            ((BaseRowView.DetachHandler)detachListener).onAdapterDetached();
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _holder, final int posy)
    {
        final RowViewHolder holder = (RowViewHolder) _holder;
        // Read back by isFirst, isLast and getPosition.
        holder.itemView.setTag(R.id.recycler_item_position, posy);

        WidgetSpec spec = getItem(posy);

        ((WidgetCardView) holder.itemView).update(spec);
        boundHolders.add(holder);
        L.d(tag,(boundHolders.size() - attachedHolders.size())+" check backFrak ITEM OVER MAXIMUM total "+(attachedHolders.size()) +" bound "+boundHolders.size()+" delta "+(boundHolders.size() - attachedHolders.size()));
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        RowViewHolder rowHolder = (RowViewHolder) holder;
        super.onViewAttachedToWindow(rowHolder);
        ((WidgetCardView) rowHolder.itemView).unselect(true);

        // Every attached card is first unselected; the selection pass is posted so that it runs
        // after the current layout, and only while a listener waits or a pendingPosition exists.
        if(itemSelectedListener != null || pendingPosition != null)
            rowHolder.itemView.post(new SelectAfterLayout(this, rowHolder));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        RowViewHolder rowHolder = (RowViewHolder) holder;
        // Only boundHolders shrinks on recycle; attachedHolders keeps the holder until detach.
        boundHolders.remove(rowHolder);
        L.d(tag,(boundHolders.size() - attachedHolders.size())+" check backFrak ITEM RECYCLED total attached "+(attachedHolders.size()) +" bound "+boundHolders.size()+" delta "+(boundHolders.size() - attachedHolders.size()));
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public int selectNext() {
        // Returns -1 without a RecyclerView or a selection; otherwise it smooth-scrolls to the
        // next position and wraps to 0 from the last, e.g. selection 4 of 5 items gives 0.
        // selectedPosition itself is unchanged.
        int nextPosition = -1;
        if(recyclerView != null && selectedPosition >=0) {
            int position = 0;
            if(selectedPosition < (getItemCount()-1)){
                position = selectedPosition+1;
            }

            recyclerView.smoothScrollToPosition(position);
            nextPosition = position;
        }
        return nextPosition;
    }


    public void setItems(List<WidgetSpec> data, RowEventListener listener) {
        itemSelectedListener = listener;
        // With ready false, the next SelectAfterLayout run applies the selection and calls the
        // listener once; data is copied into items, so later changes to data are not seen.
        ready = false;
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();

    }

    @Override
    public void clearSelection(boolean animate) {

        if(selectedPosition < 0)
            return;


        // Only a laid-out card is unselected, but selectedPosition is reset either way.
        FrameLayout view = findViewAt(selectedPosition);
        if(view != null)
            ((WidgetCardView) view).unselect(false);

        selectedPosition = -1;
    }


    @Override
    public void setSelection(int position, boolean smooth) {

        // The previous card is unselected only when the position changes; the new card is selected
        // without animation if it is laid out.
        if(selectedPosition != position) {
            FrameLayout view = findViewAt(selectedPosition);
            if(view != null)
                ((WidgetCardView) view).unselect(false);
        }

        selectedPosition = position;
        FrameLayout view = findViewAt(selectedPosition);

        if(view != null)
            ((WidgetCardView) view).select(false);
    }




    @Override
    public void setScrollListener(RecyclerView.OnScrollListener listener) {
        this.scrollListener=listener;
    }


    /**
     * Walks up to the enclosing WidgetCardView. Returns NO_POSITION when there is none or it
     * carries no position tag.
     */
    public static int getPosition(View v) {
        FrameLayout root = null;
        if(v instanceof WidgetCardView)
            root= (WidgetCardView)v;
        else
            root = WidgetCardView.getFirstParent(v);
        if(root != null) {
            return root.getTag(R.id.recycler_item_position) == null ? RecyclerView.NO_POSITION : (int) root.getTag(R.id.recycler_item_position);
        }
        return RecyclerView.NO_POSITION;
    }

}
