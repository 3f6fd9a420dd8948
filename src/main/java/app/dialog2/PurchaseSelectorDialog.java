/*
 * Lets the user pick a subscription plan and continue to buy it. Two A/B flags, read from
 * FirebaseABTest in the constructor, decide the title style, the continue-button text, the feature
 * icons and where the cancel notice goes. onCreateView binds the views after the parent builds the
 * layout. onViewCreated then reads and sorts the plans, restores a saved pick, fills the texts and
 * background art, and hands the visible plans to SkuSelector. SkuSelector reports picks through
 * onPlanSelected, and the continue button passes the current pick to the listener.
 */
package app.dialog2;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.Subscription;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.AppConfig;
import app.config.AuthManager;
import app.dialog.BaseMessageDialog;
import app.filterdrawer.UiHelpers;
import app.login.ClickDispatcher;
import app.ui.CreateAccountBaseFragment;
import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.specialcomponent.SkuSelector;
import com.alroto.handheld.util.FirebaseABTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PurchaseSelectorDialog extends BaseMessageDialog<PurchaseSelectorDialog, PurchaseSelectorDialog.PurchaseSelectorListener> implements View.OnClickListener, SkuSelector.SkuSelectorListener {

    /**
     * Receives whatever selectedSku holds at the moment continue is tapped.
     */
    public interface PurchaseSelectorListener extends DismissListener<PurchaseSelectorDialog> {
        void onPurchaseSku(Subscription sku);
    }

    /**
     * Both flags are final and set once in the constructor, so the layout variant stays fixed for
     * the life of this instance.
     */
    public final boolean useVerticalLayout;
    public final boolean useStreamingPossibilitiesIcons;

    public ImageView backgroundArt;
    public View topVerticalGap;
    public Button continueButton;
    public View closeButton;
    public SkuSelector skuSelector;
    public TextView stepText;
    public TextView cancelNotice;
    public View bottomAbTestDisclaimerWrapper;
    public TextView bottomAbTestDisclaimer;
    public TextView titleText;
    public View streamingPossibilitiesIcons;
    public TextView watchEverywhereText;
    public TextView unlimitedHdStreamingText;
    public TextView streamOnSeveralDevicesText;

    /**
     * Holds every plan from the arguments, sorted by Subscription.orderComparator; only plans
     * passing shouldShowInSelector are shown or reported.
     */
    public List<Subscription> skus;
    /**
     * Set by SkuSelector through onPlanSelected, and saved across recreation under "SELECTED_SKU".
     */
    public Subscription selectedSku;

    public PurchaseSelectorDialog() {
        useVerticalLayout = FirebaseABTest.getInstance().shouldUseVerticalLayout();
        useStreamingPossibilitiesIcons = FirebaseABTest.getInstance().shouldUseStreamingPossibilitiesIcons();
    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_purchase_selector, null, false);
    }

    @Override
    public void onPlanSelected(Subscription plan) {
        this.selectedSku = plan;
    }

    /**
     * Returns a new list in the same order, dropping plans whose shouldShowInSelector is false,
     * and leaves the input untouched. Both the selector and the screen-view report use it, so they
     * see the same plans.
     */
    public final List<Subscription> filterAvailableSkus(List<Subscription> skus) {
        List<Subscription> filteredSkus = new ArrayList<>();
        for (Subscription sku : skus) {
            if (sku.shouldShowInSelector()) {
                filteredSkus.add(sku);
            }
        }

        return filteredSkus;
    }

    /**
     * Bolds everything from the first newline to the end, the newline included. For
     * "Watch\nanywhere" the span runs from index 5 to 14.
     */
    public final void setBoldAfterNewline(String text, TextView textView) {
        SpannableString spannableString = new SpannableString(text);
        int indexWhereBoldShouldStart = text.indexOf("\n");
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(bold, indexWhereBoldShouldStart, text.length(), 0);
        textView.setText(spannableString);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.backgroundArt = rootView.findViewById(R.id.background_art);
        this.continueButton = (Button) rootView.findViewById(R.id.continue_button);
        // The vertical A/B layout uses a fixed string. Otherwise a non-empty support URL from
        // AppConfig replaces the layout's button text, and an empty one leaves that text as it is.
        if (useVerticalLayout) {
            continueButton.setText(getString(R.string.try_for_free_next_button_title));
        } else if (!TextUtils.isEmpty(AppConfig.getInstance().getSupportUrl())){
            continueButton.setText(AppConfig.getInstance().getSupportUrl());
        }
        this.continueButton.setOnClickListener(this);
        this.closeButton = rootView.findViewById(R.id.close);
        this.skuSelector = (SkuSelector) rootView.findViewById(R.id.sku_selector);
        // Registering this dialog as the selector's listener is how onPlanSelected receives picks.
        skuSelector.setListener(this);
        skuSelector.setIncludedInABTest(true);
        stepText = rootView.findViewById(R.id.step);
        cancelNotice = rootView.findViewById(R.id.cancel_notice);
        topVerticalGap = rootView.findViewById(R.id.top_vertical_gap_original);
        bottomAbTestDisclaimerWrapper = rootView.findViewById(R.id.bottom_ab_test_disclaimer_wrapper);
        bottomAbTestDisclaimer = rootView.findViewById(R.id.bottom_ab_test_disclaimer);
        titleText = rootView.findViewById(R.id.title);
        streamingPossibilitiesIcons = rootView.findViewById(R.id.streaming_possibilities_icons_view);
        watchEverywhereText = rootView.findViewById(R.id.watch_everywhere_text);
        unlimitedHdStreamingText = rootView.findViewById(R.id.unlimited_hd_streaming_text);
        streamOnSeveralDevicesText = rootView.findViewById(R.id.stream_on_several_devices_text);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Screen views are sent on every resume, not only on first show. AnalyticsHelper gets the
        // filtered plans, which onViewCreated has already sorted by then.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.plan_selection);

        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.plan_selection, false, null, filterAvailableSkus(skus));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-null pick is saved; on restore, a missing key yields null, which matches the
        // unselected state.
        if (selectedSku != null) {
            outState.putParcelable("SELECTED_SKU", selectedSku);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView().addOnLayoutChangeListener(layoutChangeListener);
        if (getArguments() != null) {
            // The plans arrive as a parcelable list under "Skus" and are sorted in place before
            // anything else reads them.
            skus = getArguments().getParcelableArrayList("Skus");
            Collections.sort(skus, Subscription.orderComparator);
        }

        // Restores the pick made before recreation, so populate below can preselect it.
        if (savedInstanceState != null) {
            selectedSku = savedInstanceState.getParcelable("SELECTED_SKU");
        }

        // When the email-screen test is active, the flow has one step fewer, so both the step and
        // the total drop by one. Variant B passes (2, 3) without the test and (1, 2) with it; the
        // other variant passes (2, 4) or (1, 3).
        boolean isEmailScreenSimplified = FirebaseABTest.getInstance().shouldShowEmailScreenSimplified() ||
                !TextUtils.isEmpty(FirebaseABTest.getInstance().getEmailScreenTopText());
        int subtractedAmountForEmailScreenAb = isEmailScreenSimplified ? -1 : 0;
        int variant = UiHelpers.isPurchaseFlowVariantB(getActivity()) ? 3 : 4;
        CreateAccountBaseFragment.setStepNumberText(2 + subtractedAmountForEmailScreenAb, variant + subtractedAmountForEmailScreenAb, stepText);
        // The step text is still set first and only hidden afterwards for authenticated users.
        if (AuthManager.getInstance().isAuthenticated()) {
            stepText.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(new ClickDispatcher(this, 3));

        getDialog().setOnKeyListener(PurchaseBackKeyListener.INSTANCE);

        // The notice text is the billing id from AppConfig, used only for special-plan or
        // unauthenticated users and only when non-empty. Every other case yields "", which hides
        // the notice.
        final String cancelMessage = (AuthManager.getInstance().isSpecialPlan() || !AuthManager.getInstance().isAuthenticated())
                && !TextUtils.isEmpty(AppConfig.getInstance().getBillingId())
                ? AppConfig.getInstance().getBillingId() : "";

        // With no message there is no notice anywhere, and the top gap is shown instead.
        if (cancelMessage.isEmpty()) {
            cancelNotice.setVisibility(View.GONE);
            topVerticalGap.setVisibility(View.VISIBLE);
            bottomAbTestDisclaimerWrapper.setVisibility(View.GONE);
        } else {
            // Of the four flag combinations, icons-only and vertical-without-icons show the notice
            // in cancelNotice and hide the top gap. Vertical-with-icons moves it into the bottom
            // disclaimer. Neither flag keeps the gap and shows the notice in cancelNotice.
            boolean usesIconsOnlyLayout = !useVerticalLayout && useStreamingPossibilitiesIcons;
            boolean usesNewLayoutWithoutDisclaimer = useVerticalLayout && !useStreamingPossibilitiesIcons;
            boolean usesNewLayoutWithDisclaimer = useVerticalLayout && useStreamingPossibilitiesIcons;
            if (usesIconsOnlyLayout || usesNewLayoutWithoutDisclaimer) {
                topVerticalGap.setVisibility(View.GONE);
                cancelNotice.setText(cancelMessage);
                cancelNotice.setVisibility(View.VISIBLE);
                bottomAbTestDisclaimerWrapper.setVisibility(View.GONE);
            } else if (usesNewLayoutWithDisclaimer) {
                topVerticalGap.setVisibility(View.VISIBLE);
                cancelNotice.setVisibility(View.GONE);
                bottomAbTestDisclaimer.setText(cancelMessage);
                bottomAbTestDisclaimerWrapper.setVisibility(View.VISIBLE);
            } else {
                topVerticalGap.setVisibility(View.VISIBLE);
                cancelNotice.setText(cancelMessage);
                cancelNotice.setVisibility(View.VISIBLE);
                bottomAbTestDisclaimerWrapper.setVisibility(View.GONE);
            }
        }

        // Uses the billing key from AppConfig when it is non-empty; otherwise the text the layout
        // already put in titleText.
        String title = !TextUtils.isEmpty(AppConfig.getInstance().getBillingKey())
                ? AppConfig.getInstance().getBillingKey()
                : titleText.getText().toString();

        // Uppercases the first character of each space-separated word and leaves the rest
        // unchanged, so "all access plan" becomes "All Access Plan". Inner runs of spaces survive
        // as empty words, while trailing spaces are dropped by split.
        StringBuilder capitalizedTitle = new StringBuilder();
        String[] words = title.split(" ");
        boolean isFirstWord = true;

        for (String word : words) {
            if (!isFirstWord) {
                capitalizedTitle.append(" ");
            }

            String capitalizedWord;

            if (word.length() > 1) {
                capitalizedWord = word.substring(0, 1).toUpperCase() + word.substring(1);
            } else {
                capitalizedWord = word.toUpperCase();
            }

            capitalizedTitle.append(capitalizedWord);
            isFirstWord = false;
        }

        String capitalizedTitleString = capitalizedTitle.toString();

        // The vertical layout ignores the capitalized title and joins two string resources with a
        // space, bolding only the second part. For "Try" and "free" the text is "Try free" and the
        // bold span covers index 4 to 8.
        if (useVerticalLayout) {
            String part1NormalStyle = getString(R.string.try_for_free_title_part_1_normal_style);
            String part2BoldStyle = getString(R.string.try_for_free_title_part_2_bold_style);
            String fullTitle = part1NormalStyle + " " + part2BoldStyle;
            int spaceIndex = part1NormalStyle.length() + 1;
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(fullTitle);
            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), spaceIndex, fullTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleText.setText(spannableStringBuilder);
        } else {
            titleText.setText(capitalizedTitleString);
        }

        // Each feature label is bolded from its first newline onward.
        if (useStreamingPossibilitiesIcons) {
            streamingPossibilitiesIcons.setVisibility(View.VISIBLE);
            String watchEverywhere = getString(R.string.watch_everywhere);
            String unlimitedHdStreaming = getString(R.string.unlimited_hd_streaming);
            String streamOnSeveralDevices = getString(R.string.stream_on_several_devices);
            setBoldAfterNewline(watchEverywhere, watchEverywhereText);
            setBoldAfterNewline(unlimitedHdStreaming, unlimitedHdStreamingText);
            setBoldAfterNewline(streamOnSeveralDevices, streamOnSeveralDevicesText);
        } else {
            streamingPossibilitiesIcons.setVisibility(View.GONE);
        }

        // The selector gets only the visible plans, plus the restored or current pick.
        List<Subscription> filteredSkus = filterAvailableSkus(skus);
        skuSelector.populate(filteredSkus, selectedSku);

        // Requested width is the window width in portrait; in landscape, tablets use the window
        // height and other devices the width. A 1280x800 landscape tablet therefore requests 800.
        Point windowSize = AppUtils.getWindowSize(getActivity());
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int width = isPortrait ? windowSize.x : (AppUtils.hasTabletFlag(getResources()) ? windowSize.y : windowSize.x);

        // The landscape art is chosen only for a tablet whose activity is landscape, checked
        // separately from the configuration orientation used for the width.
        String stableIapFlow = AppUtils.hasTabletFlag(getResources()) && AppUtils.isActivityLandscape(getActivity())
                ? AppConfig.getInstance().partnerProperties.getData().getStringAttribute("Landscape_IapFlowUrl")
                : AppConfig.getInstance().partnerProperties.getData().getStringAttribute("Portrait_IapFlowUrl");
        String url = ImageHelper.buildResizedUrl(stableIapFlow, width);

        // When buildResizedUrl returns null, nothing is loaded and the background keeps its layout
        // default.
        if (url != null) {
            ImageHelper.loadImage(Glide.with(this), url).into(backgroundArt);
        }

        Objects.toString(selectedSku);
        Objects.toString(skus);
    }

    @Override
    public void onClick(View v) {
        // The listener gets the plan first; then the dismissal is marked pending and the dialog
        // closes.
        if (v == continueButton) {
            listener.onPurchaseSku(selectedSku);
            dismissPending = true;
            dismiss();
        }
    }

    @Override
    public int getBackgroundRes() {
        return R.color.color01_CA;
    }

    @Override
    public void onSkusLoaded(int size) {
    }
}
