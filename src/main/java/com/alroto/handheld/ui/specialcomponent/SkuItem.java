/*
 * Contract for a view that shows one Subscription, exposes its root view and selection state, and
 * accepts a click listener and a price-display toggle.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.view.View;

import app.account.Subscription;

public interface SkuItem {
    public View getItemView();

    public Subscription getSKU();

    public boolean isSelected();

    public void setClickListener(View.OnClickListener listener);

    public void setDisplayPrice(boolean displayPrice);

    public void setSKU(Subscription sku);

    public boolean shouldShowDescription();
}
