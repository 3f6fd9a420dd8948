/*
 * Builds one card for a widget row from a catalog item. The constructors work out, once, the
 * card's width, image URL, edge padding, upper-cased titles, badge, lock state and view class. The
 * WidgetSpec interfaces then report width, view class and a measured height. measureHeight
 * inflates the chosen view class to size the title lines and adds them to the base image height.
 * Presenters compare equal, and hash, by their item alone. Subclasses decide focus and selection
 * and can turn off title measuring through showsTitles.
 */
package app.cards;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.EntityHelper;
import app.dialog.WidgetSpec;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ImageHelper.ImageOptions;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.CardViewEditMode_Land;
import com.alroto.handheld.ui.view.CardViewEditMode_Port;
import com.alroto.handheld.ui.view.CardView_Land;
import com.alroto.handheld.ui.view.CardView_Port;
import com.alroto.handheld.ui.view.TitledCardViewEditMode_Land;
import com.alroto.handheld.ui.view.TitledCardViewEditMode_Port;
import com.alroto.handheld.ui.view.TitledCardView_Land;
import com.alroto.handheld.ui.view.TitledCardView_Port;

import java.util.Objects;

public abstract class CardPresenter <E extends CachedModel> extends WidgetSpec
		implements WidgetSpec.ResourceProvider, WidgetSpec.ContextMeasure {

	public static Sizeable viewRegistry;
	// The app's card provider; set once at start-up (StarzApplication.initServices).
	public static CardProvider provider;
	/**
	 * Ratio of padded width to base height, for example pWidth 330 over baseHeight 300 gives 1.1;
	 * the 1f factor forces float division instead of integer truncation.
	 */
	public final float scale;
	public int cardWidth;
	public int baseHeight;
	public final CatalogContent asset;
	public final E item;
	public final CachedModel owner;
	public boolean measured = false;
	public Boolean cachedFlag = null;
	public final boolean isLocked;
	public final boolean compact;
	public final CharSequence primaryTitle;
	public final CharSequence secondaryTitle;
	/**
	 * 2 when the text provider offers a fallback title and no secondary title is present,
	 * otherwise 1.
	 */
	public final int titleMode;
	public int paddingRight;
	public int paddingLeft;
	public String imageUrl;

	public int position = -1;
	public int cachedPosition = -1;
	public final boolean hasLeftMargin;
	public final boolean hasBadge;
	public final Class<? extends WidgetCardView> cardViewClass;
	public final String className = getClass().getSimpleName();

	/**
	 * Passes false for both skipPaywall and compact.
	 */
	public CardPresenter(E item, CachedModel parent, ImageOptions iOptions,
											 Resources resources,
											 Class<? extends WidgetCardView> cardViewClass,
											 int baseHeight, int pWidth, int pSpacing, boolean showPLeftEdge,
											 boolean showPRightEdge, boolean showMargin, boolean showBadge,
											 boolean showEditMode, TextProvider tProvider) {
		this(item, parent, iOptions, resources, cardViewClass, baseHeight, pWidth, pSpacing, showPLeftEdge,
				showPRightEdge, showMargin, showBadge, showEditMode, false, false, tProvider);
	}

	public CardPresenter(E item, CachedModel parent, ImageOptions iOptions,
											 Resources resources,
											 Class<? extends WidgetCardView> cardViewClass,
											 int baseHeight, int pWidth, int pSpacing, boolean showPLeftEdge,
											 boolean showPRightEdge, boolean showMargin, boolean showBadge,
											 boolean showEditMode, boolean skipPaywall, boolean compact,
	                     TextProvider tProvider) {
    ImageHelper.AspectRatio aspectRatio = ImageHelper.getAspectRatio(item, iOptions, resources);
    // The width follows the image aspect ratio at the base height and drops any fraction: a ratio
    // near 1.78 with baseHeight 180 gives 320.
    this.cardWidth = (int)(aspectRatio.ratio * baseHeight);
    this.item = item;
		this.owner = parent;
    this.asset = EntityHelper.toEntity(item);
    this.baseHeight = baseHeight;
    scale = 1f * pWidth / baseHeight;

    imageUrl = ImageHelper.getImageUrl(item, baseHeight, iOptions, resources);
		// A spacing of zero or less clears both edges whatever the edge flags say; otherwise each
		// edge gets the full spacing only if its flag is set.
		if (pSpacing <= 0) {
			paddingRight = 0;
			paddingLeft = 0;
		} else {
			paddingLeft = showPLeftEdge ? pSpacing : 0;
			paddingRight = showPRightEdge ? pSpacing : 0;
		}
		this.hasLeftMargin = showMargin;
		this.compact = compact;
     // A badge needs the flag, a resolved entity, and an entity not marked as coming soon in
     // season, so a null asset means no badge.
     this.hasBadge = showBadge && asset != null && !asset.isComingSoonInSeason();

	  // A missing provider or empty title becomes null, so showsTitles below counts only non-empty
	  // text; a non-empty title makes the provider get called twice.
	  CharSequence title =  tProvider == null || TextUtils.isEmpty(tProvider.getPrimaryTitle(item, resources)) ? null :
				tProvider.getPrimaryTitle(item, resources);
		// Only plain String titles are upper-cased; spanned and other CharSequence values keep
		// their text and styling as returned.
		this.primaryTitle = title instanceof String && title != null && !(title instanceof SpannableString) ?
						((String) title).toUpperCase() : title;
     CharSequence tP = tProvider == null || TextUtils.isEmpty(tProvider.getSecondaryTitle(item, resources)) ? null :
						tProvider.getSecondaryTitle(item, resources);

		this.secondaryTitle = tP instanceof String && tP != null && !(tP instanceof SpannableString) ?
				((String) tP).toUpperCase() : tP;
		titleMode = (tProvider != null && tProvider.hasFallbackTitle() && TextUtils.isEmpty(this.secondaryTitle)) ?
				2 : 1;

		// skipPaywall bypasses the paywall check; otherwise the lock follows EntityHelper for the
		// asset.
		this.isLocked = !skipPaywall && EntityHelper.isPaywallBlocked(asset);
		boolean showsTitles = primaryTitle != null || secondaryTitle != null;
		// An explicit view class wins. Otherwise the provider must be set or construction throws,
		// and the class is chosen by edit mode, whether titles exist, and landscape ratio.
		if(cardViewClass != null) {
			this.cardViewClass = cardViewClass;
		} else {
			if(provider == null) throw new RuntimeException("DEV ERROR");
			boolean isLandscape = aspectRatio.isLandscape();
			// For example, with edit mode off, titles present and a landscape ratio, the choice is
			// TitledCardView_Land.
			this.cardViewClass = showEditMode ?
					showsTitles ?
							isLandscape ? TitledCardViewEditMode_Land.class : TitledCardViewEditMode_Port.class :
							isLandscape ? CardViewEditMode_Land.class : CardViewEditMode_Port.class :
					showsTitles ? isLandscape ? TitledCardView_Land.class : TitledCardView_Port.class :
							isLandscape ? CardView_Land.class : CardView_Port.class;
		}
  }

		/**
		 * Returns baseHeight plus the measured heights of the title and subtitle views, each
		 * measured with measure(0, 0), which means unconstrained. A missing view id or an empty
		 * title adds 0, and if inflation or reflection throws, the heights measured so far are
		 * kept.
		 */
		@Override
		public int measureHeight(Context context) {
			int titleHeight = 0;
			int subtitleHeight = 0;
			FrameLayout inflate = null;
			// A view is inflated only when a primary or a secondary title exists.
			if (showsTitles() && (!TextUtils.isEmpty(primaryTitle) || !TextUtils.isEmpty(secondaryTitle))) {
				TextView primaryView = null;
				TextView subtitleView = null;
				try {
					// Needs a public constructor on the view class that takes a Context; init()
					// yields the FrameLayout that holds both title views.
					inflate = getViewClass().getConstructor(Context.class).newInstance(context).init();

					primaryView = inflate.findViewById(R.id.card_title_primary);
					subtitleView = inflate.findViewById(R.id.card_title_secondary);
					if (primaryView != null && !TextUtils.isEmpty(primaryTitle)) {
						primaryView.setText(primaryTitle);
						primaryView.measure(0, 0);
						titleHeight = primaryView.getMeasuredHeight();
					}
					if (subtitleView != null && !TextUtils.isEmpty(secondaryTitle)) {
						subtitleView.setText(secondaryTitle);
						subtitleView.measure(0, 0);
						subtitleHeight = subtitleView.getMeasuredHeight();
					}
				} catch (Exception e) {
					Objects.toString(inflate);
				}
			}
			toString();
			return baseHeight + titleHeight + subtitleHeight;
		}

	@Override
	public int getWidth() {
  	return cardWidth;
	}

	@Override
	public Class<? extends WidgetCardView> getViewClass() {
		return cardViewClass;
	}

	/**
	 * Layout and titles play no part, so presenters of any subclasses match when their items are
	 * equal, which agrees with hashCode; item must be non-null here.
	 */
	@Override
	public boolean equals(Object other) {
  	if(other == null || !(other instanceof CardPresenter)) return false;
  	else return item.equals(((CardPresenter)other).item);
	}

	@Override
	public int hashCode() {
  	return Objects.hashCode(item);
	}

	public String getItemName() {
  	return item.getName();
	}

	public boolean isAvailable() {
  	return EntityHelper.isNotInPlan(asset);
	}

	@Override
	public String toString() {
  	return new StringBuilder("[Presenter ").append(item).append("]").toString();
	}

	/**
	 * On by default; a subclass returns false so measureHeight inflates nothing and returns
	 * baseHeight.
	 */
	public boolean showsTitles() {
  	return true;
	}

	public abstract boolean isFocusable();
	public abstract boolean isSelectable();

	public interface Sizeable {
	}

	public interface CardProvider {
	}

	public interface TextProvider {
  	boolean hasFallbackTitle();
		CharSequence getPrimaryTitle(CachedModel item, Resources resources);
		CharSequence getSecondaryTitle(CachedModel item, Resources resources);
	}
}
