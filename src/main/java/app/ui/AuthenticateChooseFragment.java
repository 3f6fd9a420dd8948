/*
 * Shows a prompt that asks the user to start a subscription or sign in before playback, plus a
 * cancel button that goes back. Both call-to-action buttons follow the same pattern on click. Each
 * reports the intent to every analytics tracker, starts AuthFlowLauncher with a flow code (1 for
 * the subscribe button, 2 for sign in), then reports the button's visible text as the CTA label.
 * Each time the fragment resumes, the screen view is reported to EventStream and AnalyticsHelper,
 * so the view event repeats when returning to this screen.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.handheld.reporting.EventStream;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.AppConfig;
import app.tune.TuneEventHelper;
import facebook.FacebookAnalytics;

public class AuthenticateChooseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View root = inflater.inflate(R.layout.fragment_authenticate_choose, container, false);

        TextView title = root.findViewById(com.appsflyer.R.id.title);
        // The welcome string takes the app name as its format argument.
        title.setText(getString(R.string.welcome_to_brand, getString(com.leanplum.fcm.R.string.app_name)));

        final Button contactButton = root.findViewById(R.id.subscribe);
        final String partnerContactPhone = AppConfig.getInstance().getContactPhone();
        // An empty or null partner phone falls back to the free-trial label; otherwise the phone
        // is shown upper-cased. Only the text differs: the click handler below starts the same
        // flow either way.
        if (!TextUtils.isEmpty(partnerContactPhone)) {
            contactButton.setText(partnerContactPhone.toUpperCase());
        } else {
            contactButton.setText(getString(R.string.start_free_trial));
        }
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventStream.getInstance().sendStartedSubscriptionEvent(EventStreamProperty.trial_cta_playback_prompt.getTag());

                FirebaseTracker.getInstance().sendStarzAppStartFreeTrialEvent();

                TuneEventHelper.getInstance().sendFreeTrialStarzEvent();
                AppsFlyerTracker.getInstance().sendFreeTrialStarzEvent();
                FacebookAnalytics.getInstance().sendStartFreeTrialEvent();

                FacebookAnalytics.getInstance().sendAddedToCartEvent();
                AuthFlowLauncher.startFlow(getActivity(), 1);

                // Read at click time, so the reported CTA label is whichever text was chosen
                // above, for example the upper-cased partner phone rather than the trial label.
                String ctaText = contactButton.getText().toString();
                AnalyticsHelper.getInstance().sendCTAClickEvent(ctaText);
            }
        });

        final Button signinButton = root.findViewById(R.id.log_in_button);
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventStream.getInstance().sendStartedLoginEvent(EventStreamProperty.login_cta_playback_prompt.getTag());

                FirebaseTracker.getInstance().sendStarzAppHaveStarzEvent();

                TuneEventHelper.getInstance().sendHaveStarzEvent();
                AppsFlyerTracker.getInstance().sendHaveStarzEvent();
                AppsFlyerTracker.getInstance().sendAuthenticatedAddToCartEvent();
                FacebookAnalytics.getInstance().sendHaveStarzEvent();
                FacebookAnalytics.getInstance().sendInitiatedCheckoutEvent();
                // Same order as the subscribe handler: trackers first, then the flow, then the CTA
                // label.
                AuthFlowLauncher.startFlow(getActivity(), 2);

                String ctaText = signinButton.getText().toString();
                AnalyticsHelper.getInstance().sendCTAClickEvent(ctaText);
            }
        });

        root.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel delegates to the activity's back handling, so it leaves the same way the
                // system back button would.
                getActivity().onBackPressed();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.playback_authentication_prompt);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.playback_authentication_prompt, false);
    }

}
