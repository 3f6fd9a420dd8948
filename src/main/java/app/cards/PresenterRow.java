/*
 * Models one row of presenters on a page. It keeps its own presenter list, copies it into a
 * RowAdapter when one is attached, and measures its height from its first presenter and an
 * inflated row view. setPresenters pushes the list only to an adapter already attached, so an
 * adapter attached later needs the list again. selectPosition updates the dot indicator, then the
 * adapter and its position listener, and finally the row's own selectedPosition.
 */
package app.cards;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.account.PageBlock;
import app.dialog.RowAdapter;
import app.dialog.RowSelectionCallback;
import app.dialog.WidgetSpec;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PresenterRow extends WidgetSpec implements WidgetSpec.ContextMeasure {
	public final Class<? extends WidgetCardView> cardViewClass;
	public final boolean horizontal;
	public final PageBlock content;
	public final int scrollOffset;
	public final int count;
	public final int pageWidth;
	public final Rect bounds;
	public final String title;
	public final String name;
	public final List<WidgetSpec> presenters = new ArrayList<>();
	public DotIndicator indicator;
	public int selectedPosition = -1;
	public int previousPosition = -1;
	public RowAdapter adapter;
	public boolean expanded;

	public PresenterRow(boolean horizontal,
											Class<? extends WidgetCardView> viewClass, PageBlock source, String title,
											String name, int count, int scrollOffset, int pageWidth,
											Rect recyclerBounds, boolean reverse) {
		this.content = source;
		this.title = title;
		this.name = name;
		this.pageWidth = pageWidth;
		// reverse flips the sign of the offset, so 120 becomes -120.
		this.scrollOffset = (reverse ? -1 : 1) * scrollOffset;
		this.bounds = recyclerBounds;
		this.horizontal = horizontal;
		this.cardViewClass = viewClass;
		this.count = count;
	}

	public boolean isEmpty() {
		return presenters.isEmpty();
	}
	/**
	 * A placeholder has no presenters yet and no expected count either.
	 */
	public boolean isPlaceholder() {
		return isEmpty() && count <= 0;
	}

	public void selectPosition(int position) {
		final DotIndicator dotIndicator = this.indicator;
		// Dots change only for positions of 0 and above. Negative positions still reach the adapter and
		// selectedPosition.
		if(dotIndicator != null && position >= 0) {
			// Calls that lock the same container run one at a time, so one call's recolor of the
			// old and new dot cannot interleave with another's.
			synchronized (dotIndicator.dotContainer) {
				if(dotIndicator.dotContainer.getChildCount() != 0) {
					// If the dot count has shrunk below the stored index, the old dot is left as
					// it is.
					if(dotIndicator.dotContainer.getChildCount() > dotIndicator.selected) {
						final GradientDrawable bg = (GradientDrawable) dotIndicator.dotContainer.getChildAt(dotIndicator.selected).getBackground();
						bg.setColor(dotIndicator.inactiveColor);
					}
					// only the highlighted dot wraps around; the stored position stays as given
					int dotPosition = position;
					// For example, 5 dots and position 7 highlight dot 2.
					if(position >= dotIndicator.dotContainer.getChildCount()) {
						dotPosition = position % (dotIndicator.dotContainer.getChildCount());
					}

					final LinearLayout container = dotIndicator.dotContainer;
					dotIndicator.selected = dotPosition;
					final GradientDrawable bg = (GradientDrawable) container.getChildAt(dotPosition).getBackground();
					bg.setColor(dotIndicator.activeColor);
				}
			}
		}
		// The adapter and a PositionListener callback both get the raw position, and they see it
		// before this row's selectedPosition changes.
		if(this.adapter != null) {
			this.adapter.selectedPosition = position;
			if(adapter.scrollListener instanceof RowSelectionCallback.PositionListener)
				((RowSelectionCallback.PositionListener)adapter.scrollListener).onSelected(position);
		}
		this.selectedPosition = position;
	}

	@Override
	public Class<? extends WidgetCardView> getViewClass() {
		return cardViewClass;
	}

	@Override
	public String toString() {
		return name;
	}

	public PresenterRow setPresenters(List<WidgetSpec> presenters) {
		// The copy into the row's own list means later changes to the caller's list do not reach
		// the row or its adapter.
		this.presenters.clear();
		this.presenters.addAll(presenters);
		Objects.toString(adapter);
		this.presenters.size();
		if(this.adapter != null) {
			this.adapter.setItems(this.presenters, null);
		}
		return this;
	}

	/**
	 * The first presenter's height and an inflated row view measured unconstrained are combined: a
	 * view taller than the card wins, otherwise the two add. A card of 300 with a view of 60 gives
	 * 360, a view of 400 gives 400. No presenters or no view class give 0, and an inflation
	 * failure returns only the card height.
	 */
	@Override
	public int measureHeight(Context context) {
		int i = 0;
			if (!presenters.isEmpty() && cardViewClass != null) {
				int pHeight = 0;
				if (presenters.get(0) instanceof ContextMeasure) {
					pHeight = ((ContextMeasure) presenters.get(0)).measureHeight(context);
				}
				try {
					FrameLayout inflate = getViewClass().getConstructor(Context.class).newInstance(context).init();

					inflate.measure(0, 0);
					int measuredHeight1 = inflate.getHeight();
					int measuredHeight = inflate.getMeasuredHeight();
					i = inflate.getMeasuredHeight() > pHeight ? inflate.getMeasuredHeight() : inflate.getMeasuredHeight() + pHeight;
				} catch (Exception e) {
					return pHeight;
				}
			}
			return i;
		}
	}
