/*
 * Posted by RowAdapter when a card attaches, so it runs after the current layout pass. The first
 * run after setItems (ready false) applies the selection once: it notifies and clears
 * itemSelectedListener, cancels a RowHost layout manager's pending scroll or scrolls to
 * selectedPosition, then selects the card or records pendingPosition when that card is not laid
 * out yet. Later runs see ready true and only retry pendingPosition.
 */
package app.dialog;

import android.widget.FrameLayout;

import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.android.starzcommon.util.ui.layoutmanager.RowHost;

public class SelectAfterLayout implements Runnable {

    public final RowAdapter adapter;
    public final RowViewHolder holder;

    public SelectAfterLayout(RowAdapter rowAdapter, RowViewHolder bindingContext) {

        adapter = rowAdapter;
        holder = bindingContext;

    }

    @Override
    public void run() {

        // check if we need to move focus after the layout pass
        if(adapter.ready){
            // When the pending card exists, the pending value is cleared, and a RowHost's pending
            // scroll is cancelled if that card lacks focus; a missing card stays pending for the
            // next attachment.
            if(adapter.pendingPosition != null){
                FrameLayout view = adapter.findViewAt(adapter.pendingPosition);
                L.d(adapter.tag, "check focus for "+adapter.pendingPosition+" "+view+" have focus "+(view  != null ? view.isFocused() : "NULL"));
                if(view!=null) {
                    if(!view.isFocused())
                        if(adapter.recyclerView.getLayoutManager() instanceof RowHost)
                            ((RowHost)adapter.recyclerView.getLayoutManager()).cancelPendingScroll();

                    adapter.pendingPosition = null;
                }
                else
                    L.d(adapter.tag,"CAN'T FIND FOR SELECTION "+adapter.pendingPosition);
            }

            return;
        }

        // Set first, so among several queued instances only the first performs the steps below and
        // the rest take the branch above.
        adapter.ready = true;

        L.d(adapter.tag,"BIND holder "+adapter.recyclerView+" selectedPosition "+ adapter.selectedPosition);
        L.d(adapter.tag,"BIND holder getAdapterPosition "+holder.getAdapterPosition()+" at "+
                holder.getLayoutPosition()+" was "+holder.getOldPosition());


        L.d(adapter.tag,"BIND holder itemSelectedListener "+adapter.itemSelectedListener);


        // now layout is ready, it is safe to check selection and scroll
        if(adapter.itemSelectedListener != null){
            adapter.itemSelectedListener.onRowSelected(adapter.selectedPosition);
            // Cleared so the listener is told only once per setItems.
            adapter.itemSelectedListener = null;
        }

        if( adapter.recyclerView.getLayoutManager() instanceof RowHost)
            ((RowHost)adapter.recyclerView.getLayoutManager()).cancelPendingScroll();
        else
            adapter.recyclerView.scrollToPosition(adapter.selectedPosition);

        // With a RowHost layout manager no select() call is made; otherwise the selected card is
        // selected with animation, or pendingPosition is set when it is not laid out.
        if (adapter.selectedPosition != holder.getLayoutPosition()) {
            FrameLayout view = adapter.findViewAt(adapter.selectedPosition);
            if (view != null) {

                if (!(adapter.recyclerView.getLayoutManager() instanceof RowHost))
                    ((WidgetCardView) view).select(true);

                L.d(adapter.tag, "selectedPosition AFTER BIND "+ adapter.selectedPosition +" hasFocus "+ view.isFocused()+" view "+ view);
            }
            else {
                L.d(adapter.tag,"pendingPosition SCROLL SET "+ adapter.selectedPosition +" "+ view);
                adapter.pendingPosition = adapter.selectedPosition;
            }
        }
        else{

            if (!(adapter.recyclerView.getLayoutManager() instanceof RowHost))
                ((WidgetCardView) holder.itemView).select(true);

            L.d(adapter.tag,"selectedPosition BIND SAME "+ adapter.selectedPosition +" hasFocus "+ holder.itemView.isFocused()+" holder "+ holder.getAdapterPosition());

        }

    }
}
