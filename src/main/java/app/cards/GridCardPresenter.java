/*
 * Places a card in a grid column: the constructor gives it start, end or centre gravity and an
 * inset padding scaled by its column, and the static helpers size columns from the window width.
 */
package app.cards;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;

import app.account.CachedModel;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ImageHelper.ImageOptions;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

public class GridCardPresenter<E extends CachedModel> extends CardPresenter<E> {
	public final int gravity;

	public GridCardPresenter(E item, CachedModel parent,
			Resources resources, Class<? extends WidgetCardView> viewClass,
			int targetImageHeight, int paddedWidth, ImageOptions iOptions, int cellIndex,
			int columnCount, int paddingHorizontal, int position,
			boolean showPaywallAnyway, TextProvider tProvider) {
		// A spacing of 0 makes the superclass zero both paddings, so only the column logic below
		// sets them.
		super(item, parent, iOptions, resources, viewClass, targetImageHeight, paddedWidth, 0, false, false, false, showPaywallAnyway, false, tProvider);
		this.position = position;
		this.cachedPosition = position;
		// cellIndex is counted from 1 within a row: with 3 columns, cells 3 and 6 leave remainder
		// 0 and so map to column 3, and cell 4 maps to column 1.
		int column = cellIndex % columnCount;
		if(column == 0) column = columnCount;
		float middleColumn = columnCount / 2f + 0.5f;
		int mid = columnCount % 2 == 0 ? 1 : 2;
		// With 4 columns the middle is 2.5, mid is 1 and f is 1/3, so columns 1 and 2 go START
		// with left padding 0 and a third of paddingHorizontal. Columns 3 and 4 go END with right
		// padding a third and 0. With 3 columns f is 1 and column 2 is centred.
		float f = 1f / (columnCount - mid);
		if(column < middleColumn) {
			gravity = Gravity.START;
			this.paddingLeft = (int)(paddingHorizontal * f * (column - 1));
		} else if(column > middleColumn) {
			gravity = Gravity.END;
			this.paddingRight = (int)(paddingHorizontal * f * (columnCount - column));
		} else {
			gravity = Gravity.CENTER_HORIZONTAL;
		}
	}

	/**
	 * For a window 1080 wide with paddings 40 and 40, 3 columns and spacing 20, the result is
	 * (1080 - 80 - 40) / 3 = 320.
	 */
	public static int columnWidth(int colSpacingPx, Activity activity, int paddingLeft,
			int paddingRight, int columnCount) {
		return (AppUtils.getWindowSize(activity).x - paddingLeft - paddingRight - (columnCount-1) * colSpacingPx) /
				columnCount;
	}

	public static int landscapeHeight(int colSpacingPx, Activity activity, int paddingLeft,
			int paddingRight, int columnCount) {
		return ImageHelper.AspectRatio.Landscape_16_9.heightForWidth(
				columnWidth(colSpacingPx, activity, paddingLeft, paddingRight, columnCount));
	}

	public static int portraitHeight(int colSpacingPx, Activity activity, int paddingLeft,
			int paddingRight, int columnCount) {
		return ImageHelper.AspectRatio.Portrait_3_4.heightForWidth(
				columnWidth(colSpacingPx, activity, paddingLeft, paddingRight, columnCount));
	}

	/**
	 * Each column's share of the gaps: the slot width without spacing minus columnWidth; with the
	 * numbers above, 1000 / 3 = 333 minus 320 gives 13.
	 */
	public static int spareWidth(int colSpacingPx, Activity activity, int paddingLeft,
			int paddingRight, int columnCount) {

		return (AppUtils.getWindowSize(activity).x - paddingLeft - paddingRight) / columnCount -
				columnWidth(colSpacingPx, activity, paddingLeft, paddingRight, columnCount);
	}

	/**
	 * Grid cards skip title measuring, so their measured height is just the base height.
	 */
	@Override
	public boolean showsTitles() { return false; }

	@Override
	public boolean isFocusable() {
		return true;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}
}
