/*
 * Welcome screen that offers browsing without signing in, a free-trial entry into the auth flow, a
 * login prompt and an English/Spanish language toggle. onCreate binds the views, adjusts texts
 * from the loaded configuration, sizes and loads a background image, and applies sunset-phase
 * rules. onResume syncs the toggles with the current language and leaves for the landing screen
 * once the user is authenticated. onClick serves both buttons and both toggles, telling them apart
 * by view identity.
 */
package com.alroto.handheld;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.util.AppUtils;
import app.ui.Callbacks;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.EventStream;

import java.util.Objects;

import app.account.SignUpText;

import app.config.AuthManager;
import app.config.AppConfig;

import app.dialog2.SunsetDialog;
import app.filterdrawer.ToolbarHelper;
import app.filterdrawer.UiHelpers;
import app.login.BaseStarzActivity;
import app.login.CloseClick;
import app.norvefen.catalog.CodecType;
import app.tune.TuneEventHelper;
import app.update.LocaleManager;
import facebook.FacebookAnalytics;
import player.CodecName;

public class WelcomeActivity extends BaseStarzActivity implements View.OnClickListener {

    public Button exploreButton;
    public Button freeTrialButton;
    public ImageView backgroundImage;
    public View languageContainer;

    public View englishToggle;
    public View spanishToggle;

    public View englishShadow;
    public View spanishShadow;

    public static final int initialIndex;

    static {
        initialIndex = 0;
    }

    @Override
    public ToolbarHelper createDialogHelper() {
        ToolbarHelper helper = new ToolbarHelper(this, true);
        // The app name fills the welcome_to_brand string, and the whole title is upper-cased.
        helper.title = getString(R.string.welcome_to_brand, getString(R.string.app_name)).toUpperCase();
        return helper;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Callbacks.Callback callback = UiHelpers.emptyCallback;
        Objects.toString(this);
    }

    /**
     * Field initializers run before onCreate, so this listener already exists when setLoginPrompt
     * receives it.
     */
    public View.OnClickListener loginLinkListener = new CloseClick(this, 0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        backgroundImage = (ImageView)findViewById(R.id.background);
        languageContainer = findViewById(R.id.welcome_common_language_container);
        exploreButton = (Button) findViewById(R.id.explore_btn);
        exploreButton.setOnClickListener(this);

        freeTrialButton = (Button) findViewById(R.id.free_trial_btn);
        freeTrialButton.setOnClickListener(this);
        // From sunset phase 2 on, the free-trial button is hidden and a sunset dialog opens at the
        // end of onCreate; phases below 2 show neither.
        if (AppConfig.getInstance().getSunsetPhase().intValue() >= 2) {
            freeTrialButton.setVisibility(View.GONE);
        }

        TextView loginPrompt = (TextView) findViewById(R.id.login_link);
        UiHelpers.setLoginPrompt(this, loginPrompt, loginLinkListener);

        englishToggle = findViewById(R.id.welcome_common_language_eng);
        englishToggle.setOnClickListener(this);

        spanishToggle = findViewById(R.id.welcome_common_language_esp);
        spanishToggle.setOnClickListener(this);

        englishShadow = findViewById(R.id.welcome_common_language_eng_shadow);
        spanishShadow = findViewById(R.id.welcome_common_language_esp_shadow);

        String phone = AppConfig.getInstance().getContactPhone();
        // A non-empty contact phone replaces the free-trial button text, upper-cased; a null or
        // empty phone keeps the layout label.
        if(!TextUtils.isEmpty(phone)){
            freeTrialButton.setText(phone.toUpperCase());
        }

        AppConfig config = AppConfig.getInstance();
        // The first offer of the current language, from the loaded configuration. When there is no
        // offer or no localized text, the label from the layout stays.
        app.account.AppConfig configData = config.configuration.getData();
        // Before the configuration has loaded, configData is null, no offer is looked up and the
        // layout text stays.
        SignUpText offer = configData == null ? null : configData.getFirstOffer(LocaleManager.instance.getLanguage());
        String welcomeText;
        if (offer == null) {
            welcomeText = null;
        } else {
            // The offer's welcome text has its escaped newlines turned into real ones before
            // display.
            welcomeText = offer.unescapeNewlines(offer.welcome);
        }
        if (welcomeText != null) {
            ((TextView) findViewById(R.id.free_trial_tv)).setText(welcomeText);
        }

        // The image width is the window width in portrait. In landscape, tablets use the window
        // height and phones keep the width. For example, a tablet window 1920 wide and 1200 tall
        // in landscape requests a 1200-wide image.
        Point windowSize = AppUtils.getWindowSize(WelcomeActivity.this);
        int width = windowSize.x;
        Configuration configuration = getResources().getConfiguration();
        if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = windowSize.x;
        }
        else if(AppUtils.isTabletDevice(this)) {
            width = windowSize.y;
        }

        String url = null;
        // Tablets and phones read different gateway image keys from the partner properties. The
        // URL is built for the computed width and loaded into the background view.
        if(AppUtils.isTabletDevice(this)) {
            url = ImageHelper.buildResizedUrl(AppConfig.getInstance().partnerProperties.getData().getStringAttribute("ImageKey_Gateway"), width);
        }else{
            url = ImageHelper.buildResizedUrl(AppConfig.getInstance().partnerProperties.getData().getStringAttribute("ImageKey_Gateway_Mobile"), width);
        }

        ImageHelper.loadImage(Glide.with(WelcomeActivity.this), url).into(backgroundImage);

        if (AppConfig.getInstance().getSunsetPhase().intValue() >= 2) {
            SunsetDialog.show(this, null);
        }
    }

    @Override
    public void onClick(View v) {

        // Each check is independent, but a view matches at most one. Explore opens the landing
        // screen and finishes this one, so back does not return here.
        if (v == exploreButton) {
            startActivity(new Intent(this, LandingActivity.class));
            finish();
        }

        if (v == freeTrialButton) {
            // The free-trial tap sends start-trial and add-to-cart events to the tracking services
            // before starting auth flow 1.
            EventStream.getInstance().sendStartedSubscriptionEvent(EventStreamProperty.trial_cta_home.getTag());
            FirebaseTracker.getInstance().sendStarzAppStartFreeTrialEvent();
            TuneEventHelper.getInstance().sendFreeTrialStarzEvent();
            AppsFlyerTracker.getInstance().sendFreeTrialStarzEvent();
            FacebookAnalytics.getInstance().sendStartFreeTrialEvent();
            FacebookAnalytics.getInstance().sendAddedToCartEvent();
            AppsFlyerReporting.getInstance().sendAddToCartEvent();

            AuthFlowLauncher.startFlow(this, 1) ;
        }

        if(v == spanishToggle) {

            // Bringing the shadow to the front first and then the toggle leaves the chosen toggle
            // drawn above its shadow and the other toggle. The container is then invalidated so it
            // redraws in the new order.
            spanishShadow.bringToFront();
            spanishToggle.bringToFront();

            // SpanishToggle will be selected and EnglishToggle will be unselected
            spanishToggle.setBackground(getResources().getDrawable(R.drawable.background_language_toggle_light));
            ((TextView)spanishToggle).setTextColor(getResources().getColor(R.color.color01));
            englishToggle.setBackground(getResources().getDrawable(R.drawable.background_language_toggle_dark));
            ((TextView)englishToggle).setTextColor(getResources().getColor(R.color.color06));

            languageContainer.invalidate();
            // The chosen language is stored through the locale manager; the toggle look set here
            // is derived again from it in onResume.
            LocaleManager.instance.setLanguage(CodecType.SPANISH_TOGGLE.language);
        }

        if (v == englishToggle) {

            englishShadow.bringToFront();
            englishToggle.bringToFront();

            // EnglishToggle will be selected and SpanishToggle will be unselected
            englishToggle.setBackground(getResources().getDrawable(R.drawable.background_language_toggle_light));
            ((TextView)englishToggle).setTextColor(getResources().getColor(R.color.color01));
            spanishToggle.setBackground(getResources().getDrawable(R.drawable.background_language_toggle_dark));
            ((TextView)spanishToggle).setTextColor(getResources().getColor(R.color.color06));

            languageContainer.invalidate();
            LocaleManager.instance.setLanguage(CodecType.ENGLISH_TOGGLE.language);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toggles are synced from the locale manager on every resume. A language that is
        // English or Spanish, directly or by its canonical form, selects that toggle; null or any
        // other language leaves the toggles unchanged.
        CodecName selectedLanguage = LocaleManager.instance.getSupportedLanguage();

        if(selectedLanguage != null){
            if (selectedLanguage == CodecType.ENGLISH.language || selectedLanguage.getCanonical() == CodecType.ENGLISH.language) {

                englishShadow.bringToFront();
                englishToggle.bringToFront();

                // EnglishToggle will be selected and SpanishToggle will be unselected
                englishToggle.setBackground(getResources().getDrawable(R.drawable.background_language_toggle_light));
                ((TextView)englishToggle).setTextColor(getResources().getColor(R.color.color01));
                spanishToggle.setBackground(getResources().getDrawable(R.drawable.background_language_toggle_dark));
                ((TextView)spanishToggle).setTextColor(getResources().getColor(R.color.color06));

                languageContainer.invalidate();

            }else if (selectedLanguage == CodecType.SPANISH.language || selectedLanguage.getCanonical() == CodecType.SPANISH.language) {

                spanishShadow.bringToFront();
                spanishToggle.bringToFront();

                // SpanishToggle will be selected and EnglishToggle will be unselected
                spanishToggle.setBackground(getResources().getDrawable(R.drawable.background_language_toggle_light));
                ((TextView)spanishToggle).setTextColor(getResources().getColor(R.color.color01));
                englishToggle.setBackground(getResources().getDrawable(R.drawable.background_language_toggle_dark));
                ((TextView)englishToggle).setTextColor(getResources().getColor(R.color.color06));

                languageContainer.invalidate();
            }
        }

        // Runs on every resume, so once the user is authenticated this screen opens the landing
        // screen and finishes.
        if (AuthManager.getInstance().isAuthenticated()) {
            startActivity(new Intent(this, LandingActivity.class));
            finish();
        }
    }
}
