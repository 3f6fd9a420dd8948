/*
 * Renders one subscription plan as a selectable tile with a title, price, term text and savings
 * badge. setSKU fills the text from a Subscription and draws any "/frequency" tail of the price
 * smaller and in normal style. setSelected switches the colors, the down arrow and the title
 * background. When displayPrice is false the tile stands for the user's current plan: the price
 * slot shows a "current plan" label and the term and savings text are blank.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import app.account.Subscription;

public class PurchaseSelectorItem extends RelativeLayout implements SkuItem {
  public View titleUnselectedBackground;
  public View titleSelectedBackground;
  public TextView titleView;
  public TextView termView;
  public TextView priceView;
  public TextView saveView;
  public View downArrowView;
  public Subscription sku = null;
  /**
   * Read by setSKU and setSelected, so setDisplayPrice must be called before setSKU to affect the
   * text.
   */
  public boolean displayPrice = true;

  public PurchaseSelectorItem(Context context) {
    super(context);
    initViews();
  }

  public PurchaseSelectorItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  @Override
  public boolean shouldShowDescription() {
    // The selector uses this to decide whether the plan's long description text is filled in below
    // the tiles.
    return displayPrice;
  }

  public final int resolveColor(int colorResId) {
    return getResources().getColor(colorResId);
  }

  public final void initViews() {
    inflate(getContext(), R.layout.plan_item, this);
    titleView = (TextView) findViewById(com.appsflyer.R.id.title);
    priceView = (TextView) findViewById(R.id.price);
    termView = (TextView) findViewById(R.id.term);
    saveView = (TextView) findViewById(R.id.save_x);
    downArrowView = findViewById(R.id.down_arrow);
    titleUnselectedBackground = findViewById(R.id.title_background_unselected);
    titleSelectedBackground = findViewById(R.id.title_background_selected);
    findViewById(R.id.info_container);
  }

  @Override
  public View getItemView() { return this; }

  @Override
  public Subscription getSKU() { return sku; }

  @Override
  public void setClickListener(View.OnClickListener listener) { setOnClickListener(listener); }

  @Override
  public void setDisplayPrice(boolean displayPrice) {
    this.displayPrice = displayPrice;
  }

  /**
   * Transforms the subscription into pricing form view.
   *
   * @param sku Subscription object to map to view.
   */
  @Override
  public void setSKU(Subscription sku) {
    this.sku = sku;
    if (!TextUtils.isEmpty(sku.planTitle)) {
      titleView.setText(AppUtils.formatWithLineBreak(sku.planTitle).trim());
    } else {
      titleView.setText("");
    }
    // Price and frequency are simply joined, e.g. "$8.99" and "/mo" give "$8.99/mo"; either part
    // may be missing.
    String price = "";
    if (!TextUtils.isEmpty(sku.price)) {
      price += sku.price;
    }
    if (!TextUtils.isEmpty(sku.frequency)) {
      price += sku.frequency;
    }

    if (displayPrice) {
      if (!TextUtils.isEmpty(price)) {

        // format the frequency text

        SpannableString spannablePrice = new SpannableString(price.toUpperCase());

        // The span runs from the first slash to the end: in "$8.99/mo" the slash is at index 5, so
        // "/MO" is drawn at 75% size in normal weight.
        if (price.contains("/")) {
          int slashIndex = price.indexOf("/");

          spannablePrice.setSpan(new RelativeSizeSpan(0.75f), slashIndex, price.length(),
              Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
          spannablePrice.setSpan(new StyleSpan(Typeface.NORMAL), slashIndex, price.length(),
              Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        priceView.setText(spannablePrice);
      } else {
        priceView.setText("");
      }
    } else {
      priceView.setText(getResources().getString(R.string.current_plan));
    }
    // Term and savings text are shown only when prices are displayed.
    if (displayPrice && !TextUtils.isEmpty(sku.marketingDescription)) {
      termView.setText(sku.marketingDescription.trim());
    } else {
      termView.setText("");
    }
    if (displayPrice && !TextUtils.isEmpty(sku.savingsDescription)) {
      saveView.setText(AppUtils.formatWithLineBreak(sku.savingsDescription.trim()));
      // A description containing a percent sign is shown trimmed as it is; any other goes through
      // formatWithLineBreak.
      if (sku.savingsDescription.contains("%")) {
        saveView.setText(sku.savingsDescription.trim());
      } else {
        saveView.setText(AppUtils.formatWithLineBreak(sku.savingsDescription.trim()));
      }
    } else {
      saveView.setText("");
    }
  }

  @Override
  public void setSelected(boolean selected) {
    // Selected tiles use color06 text and unselected ones color04, applied to the term, price and
    // savings text but not the title.
    int textColor = selected ? resolveColor(R.color.color06) : resolveColor(R.color.color04);
    termView.setTextColor(textColor);
    priceView.setTextColor(textColor);
    saveView.setTextColor(textColor);
    if (displayPrice) {
      // The arrow appears only on a selected tile that shows prices; the current-plan tile never
      // shows it.
      downArrowView.setVisibility( selected ? VISIBLE : INVISIBLE);
    } else {
      downArrowView.setVisibility(INVISIBLE);
    }
    titleSelectedBackground.setVisibility(selected ? VISIBLE : INVISIBLE);
    titleUnselectedBackground.setVisibility(selected ? INVISIBLE : VISIBLE);
    // Keeps the View's own selected state in step with the styling above.
    super.setSelected(selected);
  }

}
