/*
 * Builds a list of selectable subscription plans and keeps one of them selected. populate rebuilds
 * the plan items and a parallel set of hidden description views, one per plan and tagged with it,
 * then picks an initial plan. setPlan is reached from populate and from item clicks. It marks the
 * matching item selected, reveals that plan's description and notifies the listener.
 * isVerticalLayout decides which container the items go into and is checked afresh on each call,
 * so setIncludedInABTest and setCurrentPlan should be called before populate.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.handheld.util.FirebaseABTest;

import java.util.List;

import app.account.Subscription;

public class SkuSelector extends LinearLayout implements View.OnClickListener {

	public interface SkuSelectorListener {
		/**
		 * Indicates that a sku in this SKU selector has been selected
		 *
		 * @param selectedSKU The value of the selected sku item
		 */
		public void onPlanSelected(Subscription selectedSKU);

		/**
		 * Called immediately after this SKU selector is populated with information
		 *
		 * @param numberOfSkusLoaded Number of SKUs to be displayed in this SKU selector
		 */
		public void onSkusLoaded(int numberOfSkusLoaded);
	}

	public SkuSelectorListener listener;

	public List<Subscription> skus;
	public Subscription selectedSku;
	/**
	 * Set through setCurrentPlan; its item is built with prices hidden, and it ranks second when
	 * choosing the initial selection.
	 */
	public Subscription currentPlan;
	public ViewGroup planContainer, verticalPlanContainer;
	public View horizontalScrollWrapper;
	public ViewGroup descriptionContainer;
	public boolean includedInABTest = false;

	public SkuSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.sku_layout, this);

		planContainer = (ViewGroup) findViewById(R.id.plan_container);
		verticalPlanContainer = (ViewGroup) findViewById(R.id.plan_container_vertical);
		horizontalScrollWrapper = findViewById(R.id.horizontal_plan_container_scroll_view_wrapper);
		descriptionContainer = (ViewGroup) findViewById(R.id.plan_description);
	}

	/**
	 * The vertical layout uses the vertical container, which holds HorizontalPurchaseSelectorItem
	 * cards; otherwise the horizontal container, which holds PurchaseSelectorItem tiles.
	 */
	private ViewGroup getContainer() {
		if (isVerticalLayout()) {
			return verticalPlanContainer;
		}

		return planContainer;
	}

	public Subscription getCurrentPlan() {
		return currentPlan;
	}

	public Subscription getSelectedSku() {
		return selectedSku;
	}

	@Override
	public void onClick(View v) {
		// populate registers each item with this listener; a click selects that item's plan.
		if (v instanceof SkuItem)
			setPlan(((SkuItem) v).getSKU());
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void populate(List<Subscription> prodSkus, Subscription defaultSKU) {
		setProductSkus(prodSkus);
		// Both containers and the descriptions are cleared on each call, so repeated calls replace
		// the items rather than append; only the container for the current layout is made visible.
		planContainer.removeAllViews();
		verticalPlanContainer.removeAllViews();
		horizontalScrollWrapper.setVisibility(isVerticalLayout() ? GONE : VISIBLE);
		verticalPlanContainer.setVisibility(isVerticalLayout() ? VISIBLE : GONE);
		descriptionContainer.removeAllViews();

		// With no plans the selection is cleared and neither listener callback fires.
		if (skus == null || skus.size() == 0) {
			selectedSku = null;
			return;
		}

		Subscription recommendedPlan = null;
		boolean isDefaultOnList = false, isCurrentPlanOnList = false;
		int skuNumber = 0;
		for (Subscription sku: skus) {
			skuNumber++;
			SkuItem item;

			if (isVerticalLayout()) {
				item = new HorizontalPurchaseSelectorItem(getContext());
			} else {
				item = new PurchaseSelectorItem(getContext());
			}

			// Reference comparison: a defaultSKU that is an equal but distinct object does not
			// count as on the list.
			if (defaultSKU != null && sku == defaultSKU) {
				isDefaultOnList = true;
			}
			// Must come before setSKU, since the item reads displayPrice while filling its text.
			if (currentPlan != null && sku == currentPlan) {
				item.setDisplayPrice(false);
				isCurrentPlanOnList = true;
			}

			item.setSKU(sku);

			// Every card except the last gets a bottom margin, which spaces the vertical list.
			if (item instanceof HorizontalPurchaseSelectorItem && skuNumber < skus.size()) {
				setBottomMargin((HorizontalPurchaseSelectorItem) item);
			}

			item.setClickListener(this);
			getContainer().addView(item.getItemView());

			// The last plan flagged defaultInSelector wins, and only while there is no current
			// plan.
			if (sku.defaultInSelector && currentPlan == null) {
				recommendedPlan = sku;
			}

			boolean showDescription = item.shouldShowDescription();

			// One description view per plan, tagged with that plan so setDescription can find it.
			// All start invisible, and a view gets empty text when its item reports that no
			// description should be shown.
			TextView descriptionView = (TextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.purchase_selector_description, null);
			descriptionView.setTag(sku);
			descriptionView.setVisibility(View.INVISIBLE);
			descriptionView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			if (showDescription) {
				descriptionView.setText(sku.longDescription);
			} else {
				descriptionView.setText("");
			}
			descriptionContainer.addView(descriptionView);
		}

		// Fallback: the last plan with isDefault set, again only when there is no current plan.
		if (recommendedPlan == null &&
				currentPlan == null) {
			for (Subscription sku: skus) {
				if (sku.isDefault) {
					recommendedPlan = sku;
				}
			}
		}

		// Initial selection order: defaultSKU if it is in the list, then the current plan if it is
		// in the list, then the recommended plan, else the last plan. For example, with no
		// default, no current plan and no flags, a list of three selects the third.
		if (defaultSKU != null &&
				isDefaultOnList) {
			setPlan(defaultSKU);
		} else if (currentPlan != null &&
				isCurrentPlanOnList) {
			setPlan(currentPlan);
		} else if(recommendedPlan != null) {
			setPlan(recommendedPlan);
		} else {
			setPlan(skus.get(skus.size() - 1));
		}

		if (listener != null) {
			// After the loop skuNumber equals the list size.
			listener.onSkusLoaded(skuNumber);
		}
	}

	/**
	 * Also sets selectedSku, so getSelectedSku returns the current plan even before populate runs.
	 */
	public void setCurrentPlan(Subscription currentPlan) {
		this.selectedSku = currentPlan;
		this.currentPlan = currentPlan;
	}

	public void setIncludedInABTest(boolean includedInABTest) {
		this.includedInABTest = includedInABTest;
	}

	public void setListener(SkuSelectorListener listener) {
		this.listener = listener;
	}

	/**
	 * Children that are not SkuItem are skipped. selectedSku is updated and the listener notified
	 * even when no item matches.
	 */
	public void setPlan(Subscription sku) {
		for (int i = 0; i < getContainer().getChildCount(); i++) {
			View v = getContainer().getChildAt(i);
			if (v instanceof SkuItem && ((SkuItem)v).getSKU() == sku) {
				v.setSelected(true);
				setDescription(sku);
			} else if (v instanceof SkuItem) {
				v.setSelected(false);
			}
		}
		selectedSku = sku;

		// Notify the listener that the selected SKU changed
		if (listener != null) {
			listener.onPlanSelected(sku);
		}
	}

	private void setDescription(Subscription sku) {
		for (int i = 0; i < descriptionContainer.getChildCount(); i++) {
			descriptionContainer.getChildAt(i).setVisibility(View.INVISIBLE);
		}
		// Reached only for a plan whose item was found, and populate creates a tagged view for
		// every item, so in that flow the lookup finds a view.
		descriptionContainer.findViewWithTag(sku).setVisibility(View.VISIBLE);
	}

	public void setProductSkus(List<Subscription> prodSkus) {
		skus = prodSkus;
	}

	/**
	 * Without the test flag the layout is always horizontal; with it, the answer comes from the
	 * A/B test instance on every call.
	 */
	public final boolean isVerticalLayout() {
		if(includedInABTest) {
			return FirebaseABTest.getInstance().shouldUseVerticalLayout();
		}

		return false;
	}

	private void setBottomMargin(HorizontalPurchaseSelectorItem view) {
		ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		marginLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.horizontal_sku_item_bottom_margin);

		view.setLayoutParams(marginLayoutParams);
	}

}
