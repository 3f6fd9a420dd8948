/*
 * Builds the home navigation strip whose content depends on billing, sign-in and sunset phase.
 * init inflates a container and reads the A/B CTA text, ribbon text and ribbon visibility once;
 * update stores the HomeNavItem and refresh rebuilds the container from scratch. Signed-out users
 * get the no-auth layout with optional ribbon, signed-in users pending activation get the
 * activation layout, and others get nothing added. The CTA, reactivate and login views are then
 * looked up and wired, with click handling split between onClick, the login handler and the
 * sign-up handler.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.config.SunsetPhase;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.AnimatableCtaPicker;
import com.alroto.handheld.util.FirebaseABTest;

import app.analytics.AnalyticsHelper;
import app.config.AppConfig;
import app.config.AuthManager;
import app.dialog.WidgetSpec;
import app.dialog2.SunsetDialog;
import facebook.FacebookAnalytics;
import app.filterdrawer.UiHelpers;
import app.subscription.SubscriptionViewModel;
import app.tune.TuneEventHelper;
import app.ui.model.HomeNavItem;

public class HomeNavView extends WidgetCardView implements View.OnClickListener {

    private static final String TAG = HomeNavView.class.getSimpleName();
	private Button reactivate;
	private HomeNavItem model;
	private Button freeTrialButton;
	private AnimatableCtaPicker ctaContainer;
	private String freeTrialBtnText;
	private String ribbonTextValue;
	private boolean ribbonVisibility;
	private RelativeLayout homeNavContainer;

	public HomeNavView(Context context) {
		super(context);
	}

	public HomeNavView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeNavView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public WidgetSpec getModel() {
		return model;
	}

	@Override
	public WidgetCardView init() {
		FrameLayout.inflate(getContext(), R.layout.home_nav_stub, this);
        homeNavContainer = findViewById(R.id.home_nav_container);
		// A/B values are read only once here, so later refreshes reuse them.
		freeTrialBtnText = FirebaseABTest.getInstance().getHomeCtaText();
		ribbonTextValue = FirebaseABTest.getInstance().getHomeRibbonText();
		ribbonVisibility = FirebaseABTest.getInstance().getHomeRibbonVisibility();
		return this;
	}

	@Override
	public void onClick(View v) {
		// The listener is cast without a check, so a non-null listener that is not a
		// HomeNavListener throws ClassCastException.
		HomeNavListener nl = (HomeNavListener) getListener();
		if (model != null && nl != null) {

			// A CTA tap fires subscription, Firebase, Tune, AppsFlyer and Facebook events, then
			// the CTA click event with the text currently shown, before notifying the listener.
			if (v.getId() == R.id.ctaContainer) {
				EventStream.getInstance()
						.sendStartedSubscriptionEvent(EventStreamProperty.trial_cta_home.getTag());
				FirebaseTracker.getInstance().sendStarzAppStartFreeTrialEvent();
				TuneEventHelper.getInstance().sendFreeTrialStarzEvent();
				AppsFlyerTracker.getInstance().sendFreeTrialStarzEvent();
				FacebookAnalytics.getInstance().sendStartFreeTrialEvent();
				FacebookAnalytics.getInstance().sendAddedToCartEvent();
				String buttonText = ((AnimatableCtaPicker) v).getAnimationView().getText();
                AnalyticsHelper.getInstance().sendCTAClickEvent(buttonText);
				nl.onStartFreeTrialClick();

			} else if ((v.getId() == R.id.reactivate)) {
				nl.onReactivateClick();
			}
		}
	}

	/**
	 * Login link taps go to handleCtaLoginClick through this method reference.
	 */
	public View.OnClickListener loginClickListener = this::handleCtaLoginClick;

	@Override
	public void refresh() {
		adjustNavigationItems();
	}

	@Override
	public void update(WidgetSpec m) {
		model = (HomeNavItem) m;
		refresh();
	}

	private void adjustNavigationItems() {
        // Clearing first makes each refresh rebuild the layout instead of stacking views.
        homeNavContainer.removeAllViews();
		// Nothing is added when no billing option is available, so the lookups below then find
		// only views still inside this card.
		if (SubscriptionViewModel.ensureAnyBilling(getContext(), true)) {
			if(AuthManager.getInstance().isAuthenticated()) {
				// Signed-in users get the activation layout only while activation is pending.
				if(AuthManager.getInstance().isPendingActivation(false)) {
                    homeNavContainer.addView(LayoutInflater.from(getContext()).inflate(R.layout.home_nav_ana, homeNavContainer, false));
				}
			} else {
                homeNavContainer.addView(LayoutInflater.from(getContext()).inflate(R.layout.home_nav_no_auth, homeNavContainer, false));
				// The ribbon stays hidden unless the A/B flag enables it, and then shows the A/B
				// ribbon text.
				if(ribbonVisibility) {
					TextView layout = homeNavContainer.findViewById(R.id.home_ribbon_layout);
					layout.setVisibility(View.VISIBLE);
					layout.setText(ribbonTextValue);
				}
			}
		}

		// The login prompt is wired on whichever login_link view the current layout provides.
		UiHelpers.setLoginPrompt(getContext(), (TextView) findViewById(R.id.login_link),
				loginClickListener);

		reactivate = findViewById(R.id.reactivate);
		freeTrialButton = findViewById(R.id.sft_start_free_trial);

		// The plain free-trial button is always hidden; the animated CTA container takes its
		// place.
		if(freeTrialButton != null) {
			freeTrialButton.setVisibility(View.GONE);
		}

		ctaContainer = findViewById(R.id.ctaContainer);
		// The CTA shows only while the sunset phase is below 2.
		if(ctaContainer != null && SunsetPhase.current() < 2) {
			ctaContainer.setVisibility(View.VISIBLE);
			// Empty A/B text falls back to the contact phone, and an empty result of that falls
			// back to the start_free_trial string; non-empty text is uppercased, for example "try
			// now" becomes "TRY NOW".
			String btnText =  freeTrialBtnText.isEmpty() ?AppConfig.getInstance().getContactPhone(): freeTrialBtnText;
		    final String text = TextUtils.isEmpty(btnText) ?
				    getResources().getString(R.string.start_free_trial) : btnText.toUpperCase();
			ctaContainer.setText(text);
			ctaContainer.getAnimationView().startAnimation();
			ctaContainer.setOnClickListener(this);
		}

		if(reactivate != null) {
			// When the sunset phase is 2 or more, reactivate becomes a sign-up button, and the return
			// skips the listener set further down.
			if (SunsetPhase.current() >= 2) {
				reactivate.setText(getResources().getString(R.string.sign_up_on_vix));
				reactivate.setOnClickListener(this::handleLoginLinkClick);
				return;
			}
			// Special-plan users see the contact phone, uppercased, or the start_free_trial string
			// when it is empty.
			if (AuthManager.getInstance().isSpecialPlan()) {
				String s = AppConfig.getInstance().getContactPhone();
				final String text =TextUtils.isEmpty(s) ? getResources().getString(R.string.start_free_trial) : s.toUpperCase();
				reactivate.setText(text);
			}
			// Reactivate taps reach onClick, which calls onReactivateClick.
			reactivate.setOnClickListener(this);
		}
	}

	public interface HomeNavListener extends BaseCardView.CardListener {
		void onReactivateClick();
        void onStartFreeTrialClick();
		void onLoginClick();
	}

	/**
	 * Fires the login-related analytics events and the CTA click event with the log_in string,
	 * then asks the listener to open login.
	 */
	private void handleCtaLoginClick(View v) {
		HomeNavListener nl = (HomeNavListener) getListener();
		EventStream.getInstance()
				.sendStartedLoginEvent(EventStreamProperty.login_cta_home.getTag());
		FirebaseTracker.getInstance().sendStarzAppHaveStarzEvent();
		TuneEventHelper.getInstance().sendHaveStarzEvent(); AppsFlyerTracker.getInstance().sendHaveStarzEvent();
		AppsFlyerTracker.getInstance().sendAuthenticatedAddToCartEvent();
		FacebookAnalytics.getInstance().sendHaveStarzEvent(); FacebookAnalytics.getInstance().sendInitiatedCheckoutEvent();

		String buttonText= getResources().getString(R.string.log_in);
		AnalyticsHelper.getInstance().sendCTAClickEvent(buttonText);
		nl.onLoginClick();
	}

	/**
	 * Signed-in users with an Apple-managed subscription get the sunset dialog when the context is
	 * a FragmentActivity; everyone else is sent to sign-up.
	 */
	public void handleLoginLinkClick(View v) {
		if ((AuthManager.getInstance().isAuthenticated()) && (UiHelpers.isAppleManagedSubscription())) {

			if (getContext() instanceof FragmentActivity) {
				SunsetDialog.show(((FragmentActivity) getContext()), null);
			}
		} else {
			UiHelpers.openSignup(getContext());
		}
	}

	@Override
	public void select(boolean forced) {

	}

	@Override
	public void unselect(boolean forced) {

	}

}
