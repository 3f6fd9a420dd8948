/*
 * Describes a block of items from a page block as a single widget with a fixed width and a card
 * view class; cursor, row and items are left for callers to fill.
 */
package app.cards;

import java.util.List;

import app.account.CachedModel;
import app.account.PageBlock;
import app.dialog.WidgetSpec;

import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

public class ItemPresenter extends WidgetSpec implements WidgetSpec.ResourceProvider {
	public final PageBlock dataSource;
	public final int count;
	public final Class<? extends WidgetCardView> cardViewClass;
	public final int itemWidth;
	public final String title;
	public int cursor;
	public PresenterRow row;
	public List<? extends CachedModel> items;

	public ItemPresenter(PageBlock source, int count, ImageHelper.AspectRatio aspectRatio, String title,
	              Class<? extends WidgetCardView> viewClass) {

		this.dataSource = source;
		this.count = count;
		// The width is the count scaled by the aspect ratio and truncated, so 5 items at ratio
		// 0.75 give 3.
		this.itemWidth = (int)(count * aspectRatio.ratio);
		this.cardViewClass = viewClass;
		this.title = title;
	}

	@Override
	public int getWidth() {
  	return itemWidth;
	}

	@Override
	public Class<? extends WidgetCardView> getViewClass() {
		return cardViewClass;
	}
}
