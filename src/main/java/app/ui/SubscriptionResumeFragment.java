/*
 * Shows the cached subscription's plan and resume date on a screen with a resume-subscription
 * button. When the view is created it binds the four text views and wires the button to
 * CloseClick. It also tells a PanelVisibilityListener activity that it is shown, then fills the
 * texts from UserCache. With no cached UserAccount the headings and values keep their layout text.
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
import androidx.lifecycle.Observer;

import app.account.UserAccount;
import app.config.UserCache;
import app.dialog.PanelVisibilityListener;
import app.login.CloseClick;
import app.subscription.SubscriptionViewModel;
import com.lionsgate.norvefen.R;
import com.alroto.handheld.MiscActivity;

import java.text.SimpleDateFormat;

public class SubscriptionResumeFragment
        extends Fragment
        implements MiscActivity.FragmentIdProvider {

    public static final int DEFAULT_FLAGS = 0;

    public TextView subscriptionTypeView;
    public TextView subscriptionTypeHeadingView;
    public TextView renewalDateView;
    public TextView renewalDateHeadingView;

    public Observer<SubscriptionViewModel.AuthState> subscriptionObserver = new app.ui.FragmentLifecycleObserver(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.subscription_resume_fragment, null);

        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        subscriptionTypeView = view.findViewById(R.id.subscription_type);
        subscriptionTypeHeadingView = view.findViewById(R.id.subscription_type_heading);
        renewalDateView = view.findViewById(R.id.renewal_date);
        renewalDateHeadingView = view.findViewById(R.id.renewal_date_heading);
        Button resumeButton = view.findViewById(R.id.resume_subscription_button);
        // The click is handled by CloseClick, given this fragment and the value 6.
        resumeButton.setOnClickListener(new CloseClick(this, 6));

        // Only activities that implement the listener are told the panel is shown.
        if (getActivity() instanceof PanelVisibilityListener)
            ((PanelVisibilityListener)getActivity()).onShown();

        // userInfo.getData() is dereferenced directly, so cached user info must already be loaded.
        // Only a null account is tolerated.
        UserAccount ua = UserCache.getInstance().userInfo.getData().getUserAccount();
        if (ua != null) {
            // Colons are added only when values follow, so an empty screen has no dangling labels.
            subscriptionTypeHeadingView.setText(subscriptionTypeHeadingView.getText() + ":");
            renewalDateHeadingView.setText(renewalDateHeadingView.getText() + ":");

            // An empty plan code leaves the layout's default subscription text in place.
            String s = ua.getPlanCode(true);
            if (!TextUtils.isEmpty(s))
                subscriptionTypeView.setText(s);
            // Pattern gives an abbreviated month with a trailing dot, a two-digit day and a
            // four-digit year, using the device's default locale.
            renewalDateView.setText(UserCache.getInstance()
                    .accountDetails.getData().getResumeDateText(
                            new SimpleDateFormat("MMM. dd yyyy")));
        }
    }

    @Override
    public int getFragmentId() {
        return 107;
    }
}
