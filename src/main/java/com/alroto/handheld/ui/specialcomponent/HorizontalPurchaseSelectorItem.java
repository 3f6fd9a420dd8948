/*
 * Renders one subscription plan as a horizontal card for the selector's vertical list. setSKU
 * turns a Subscription into plain text fields (period label, currency sign, amount, frequency,
 * savings text) plus styling choices. It then calls updateViews, which copies those fields into
 * the inflated views. A semi-annual plan gets a discount icon and a different savings text color
 * and background.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lionsgate.norvefen.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.account.Subscription;

import app.norvefen.catalog.SubscriptionPlan;

class HorizontalPurchaseSelectorItem extends FrameLayout implements SkuItem {
  public Subscription sku = null;

  public int textColor;

  public TextView subscriptionPeriodView, currencySignView, priceView, perTimePeriodView, savingsTextView;
  public ImageView discountIconView;
  public FrameLayout savingsBackgroundView;

  public String subscriptionPeriodText = "";
  public String currencySignText = "";
  public String priceText = "";
  public String perTimePeriodText = "";
  public String savingsText = "";
  public boolean hasSavings = false;
  public int savingsBackgroundRes;

  public boolean semiAnnual = false;

  public HorizontalPurchaseSelectorItem(Context context) {
    super(context);
    initViews();
  }

  public HorizontalPurchaseSelectorItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  /**
   * Called from both constructors; the final updateViews shows the empty defaults until setSKU
   * fills them in.
   */
  public final void initViews() {
    inflate(getContext(), R.layout.plan_item_horizontal, this);

    subscriptionPeriodView = (TextView) findViewById(R.id.subscription_period);
    currencySignView = (TextView) findViewById(R.id.currency_sign);
    priceView = (TextView) findViewById(R.id.price);
    perTimePeriodView = (TextView) findViewById(R.id.per_time_period);
    savingsTextView = (TextView) findViewById(R.id.savings_text);
    ImageView checkView = (ImageView) findViewById(R.id.checkmark);
    discountIconView = (ImageView) findViewById(R.id.discount_icon);

    savingsBackgroundView = (FrameLayout) findViewById(R.id.savings_background);

    updateViews();
  }

  public final void updateViews() {
    subscriptionPeriodView.setText(subscriptionPeriodText);

    currencySignView.setText(currencySignText);

    priceView.setText(priceText);

    perTimePeriodView.setText(perTimePeriodText);

    // Savings text, color and background are written only when hasSavings is true; otherwise the
    // background view is hidden and its old content is left as it was.
    if (hasSavings) {
      savingsTextView.setText(savingsText);
      savingsTextView.setTextColor(textColor);

      savingsBackgroundView.setBackgroundResource(savingsBackgroundRes);
    }
    savingsBackgroundView.setVisibility(hasSavings ? View.VISIBLE : View.INVISIBLE);

    // INVISIBLE rather than GONE, so the card keeps the same size whether or not the icon shows.
    discountIconView.setVisibility(semiAnnual ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public boolean shouldShowDescription() {
    return true;
  }

  @Override
  public View getItemView() { return this; }

  @Override
  public Subscription getSKU() { return sku; }

  @Override
  public void setClickListener(View.OnClickListener listener) { setOnClickListener(listener); }

  @Override
  public void setSKU(Subscription sku) {
    this.sku = sku;

    SubscriptionPlan subscriptionPlan = sku.term;

    semiAnnual = (subscriptionPlan == SubscriptionPlan.SemiAnnual);

    // The period label is chosen by the plan's ordinal position: 0 one month, 1 three months, 2
    // six months, 3 one year; any other position gets an empty label.
    switch (subscriptionPlan.ordinal()) {
      case 0:
        subscriptionPeriodText = getContext().getString(R.string.subscription_period_one_month);
        break;
      case 1:
        subscriptionPeriodText = getContext().getString(R.string.subscription_period_three_months);
        break;
      case 2:
        subscriptionPeriodText = getContext().getString(R.string.subscription_period_six_months);
        break;
      case 3:
        subscriptionPeriodText = getContext().getString(R.string.subscription_period_one_year);
        break;
      default:
        subscriptionPeriodText = "";
        break;
    }

    String rawPriceString = sku.price;
    // Splits the price into leading non-digits, an amount with optional three-digit groups and a
    // required two-digit decimal part, and trailing non-digits. For "$1,299.99" the groups are
    // "$", "1,299.99" and "". A price with no two-digit decimal part, such as "$10", does not
    // match, and priceText and currencySignText keep their previous values.
    Matcher matcher = Pattern.compile("^([^0-9]*)\\s*(\\d{1,3}(?:[.,]\\d{3})*(?:[.,]\\d{2}))([^0-9]*)$").matcher(rawPriceString);
    if (matcher.matches()){
      String param1 = matcher.group(1);
      String param2 = matcher.group(2);
      String param3 = matcher.group(3);

      if (param2 != null) {
        priceText = param2;
      }

      if(param1 != null) {
        currencySignText = param1;
      } else if(param3 != null) {
        currencySignText = param3;
      }
    }

    perTimePeriodText = sku.frequency;

    // savingsDescription must be non-null, since isEmpty is called on it directly.
    hasSavings = !sku.savingsDescription.isEmpty();
    String capitalizedSavingsDescription = sku.savingsDescription;
    // Capitalizes only the first letter of multi-character text: "SAVE 20%" becomes "Save 20%".
    // Empty and one-character descriptions pass through unchanged.
    if (capitalizedSavingsDescription.length() >= 2) {
      capitalizedSavingsDescription = capitalizedSavingsDescription.substring(0, 1).toUpperCase() + capitalizedSavingsDescription.substring(1).toLowerCase();
    }
    savingsText = capitalizedSavingsDescription;

    // Semi-annual plans use color06 for the savings text and the red savings background; every
    // other plan uses color10 and the white background.
    textColor = semiAnnual ? getResources().getColor(R.color.color06) : getResources().getColor(R.color.color10);

    savingsBackgroundRes = semiAnnual ? R.drawable.background_plan_item_red_savings_text_selector : R.drawable.background_plan_item_white_savings_text_selector;

    updateViews();
  }

  // This method is not applicable to this class.
  @Override
  public void setDisplayPrice(boolean displayPrice) { }
}
