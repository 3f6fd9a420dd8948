/*
 * Shows a full-screen alert built from an A2PMessage and related values passed in the fragment
 * arguments. showIfNeeded places the fragment over the activity content and on the back stack.
 * onCreateView then reads the arguments and fills placeholder tokens in the title, header and body
 * through fillPlaceholders. It also turns the phone and site display texts in the body into
 * tappable spans, and lets the is.post argument choose the button and close handlers. showIfNeeded
 * and onResume share one default-preference flag that stops a show-once alert from appearing
 * again, and dismiss notifies a host listener and pops the back stack.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lionsgate.norvefen.R;

import app.account.A2PMessage;
import app.dialog2.DismissOrClearClickListener;
import app.dialog2.SubscriptionClickListener;
import app.dialog2.ViewAllClickHandler;
import app.login.ClickDispatcher;

public class AffiliateAlertFragment extends Fragment {
    public static final String TAG = AffiliateAlertFragment.class.getSimpleName();

    public TextView titleView;
    public TextView subtitleView;
    public TextView detailView;
    public Button actionButton;
    public View closeView;
    /**
     * Defaults to an empty string when the argument is absent, so its placeholder is then simply
     * removed from the text.
     */
    public String mvpdFriendlyName;

    public boolean isPost = false;
    public boolean showOnce = false;

    public A2PMessage message;

    public interface DismissListener {
        void onDismissed();
    }

    /**
     * Skipped when showOnce is set and the shown flag is already stored. onResume writes that flag.
     */
    public void showIfNeeded(final FragmentActivity hostActivity, Bundle args) {
        if (args != null) {
            // Read here as well as in onCreateView because the show-once check below runs before
            // the fragment's view exists; with null args the field keeps its previous value.
            showOnce = args.getBoolean("is.show.once", false);
        }
        if (showOnce && PreferenceManager.getDefaultSharedPreferences(hostActivity).getBoolean("affiliate.alert.fragment.shown.in.landing", false)) {
            return;
        }
        // Arguments are attached only after the check passes, so a skipped alert is never handed
        // to the FragmentManager.
        setArguments(args);
        FragmentManager fragmentManager = hostActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replacing android.R.id.content covers the whole activity content, and the back-stack
        // entry is what dismiss pops to remove the alert.
        transaction.replace(android.R.id.content, this, TAG);
        transaction.addToBackStack(TAG);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.affiliate_alert, container, false);
        titleView = (TextView) view.findViewById(com.appsflyer.R.id.title);
        subtitleView = (TextView) view.findViewById(R.id.subtitle);
        detailView = (TextView) view.findViewById(R.id.detail);
        actionButton = (Button) view.findViewById(R.id.btn_action);
        closeView = view.findViewById(R.id.close);

        // Read again here so the fields match the Bundle even when the fragment is recreated
        // without showIfNeeded; missing keys fall back to false, null or an empty name.
        if (getArguments() != null) {
            isPost = getArguments().getBoolean("is.post", false);
            showOnce = getArguments().getBoolean("is.show.once", false);
            message = getArguments().getParcelable("affiliate.alert.fragment.message");
            mvpdFriendlyName = getArguments().getString("mvpd.friendly.name", "");
        }

        // With no message, the text views keep whatever the layout inflates them with.
        if (message != null) {
            if (message.title != null) {
                titleView.setText(fillPlaceholders(message.title));
            }

            if (message.header != null) {
                subtitleView.setText(fillPlaceholders(message.header));
            }

            if (message.text != null) {
                // The body is filled before the spans are placed, so the indexes below refer to
                // the final text that holds the substituted display strings.
                String text = fillPlaceholders(message.text);
                SpannableString spannableString = new SpannableString(text);
                ClickableSpan phoneClick = new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        // Dashes are stripped before building the tel: URI, so "12-34" becomes
                        // "tel:1234"; ACTION_DIAL only opens the dialer with the number.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + message.phoneNumber.replaceAll("-", "")));
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // The link colour comes from color06 and underlining is off, so the phone
                        // text stands out by colour alone.
                        ds.linkColor = AffiliateAlertFragment.this.getResources().getColor(R.color.color06);
                        ds.setUnderlineText(false);
                    }
                };

                // phoneNumberDisplay must appear in the filled body. Only its first occurrence becomes
                // tappable.
                int i = text.indexOf(message.phoneNumberDisplay);
                spannableString.setSpan(phoneClick, i, message.phoneNumberDisplay.length() + i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ClickableSpan linkClick = new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        // Opens micrositeUrl, not the display text shown in the body.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.micrositeUrl));
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.linkColor = AffiliateAlertFragment.this.getResources().getColor(R.color.color06);
                        // Only the site span is bold; its colour and underline setting match the
                        // phone span.
                        ds.setTypeface(Typeface.DEFAULT_BOLD);
                        ds.setUnderlineText(false);
                    }
                };

                // micrositeUrlDisplay must appear in the filled body in the same way.
                int j = text.indexOf(message.micrositeUrlDisplay);
                spannableString.setSpan(linkClick, j, message.micrositeUrlDisplay.length() + j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                detailView.setText(spannableString);
                // Without LinkMovementMethod the TextView would not pass taps on to the
                // ClickableSpans.
                detailView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // In the post case the label is buy_brand formatted with the app name.
        if (isPost) {
            actionButton.setText(getString(R.string.buy_brand, getString(com.leanplum.fcm.R.string.app_name)));
            actionButton.setOnClickListener(new SubscriptionClickListener(this, 3));

            closeView.setOnClickListener(new ViewAllClickHandler(this, 2));
        } else {
            // Otherwise the button reads continue_text, and the close view gets
            // DismissOrClearClickListener instead of ViewAllClickHandler.
            actionButton.setText(getString(R.string.continue_text));
            actionButton.setOnClickListener(new ClickDispatcher(this, 4));

            closeView.setOnClickListener(new DismissOrClearClickListener(this, 2));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is stored only once the alert has actually resumed, so a show-once alert that
        // never became visible does not block the next showIfNeeded call.
        if (showOnce) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            pref.edit().putBoolean("affiliate.alert.fragment.shown.in.landing", true).apply();
        }
    }

    /**
     * Notifies getParentFragment() if it is non-null, otherwise getActivity(), provided that object implements
     * DismissListener.
     */
    public final void dismiss() {
        Object host;
        host = getParentFragment();
        if ((host == null ? getActivity() : host) instanceof DismissListener) {
            host = getParentFragment();
            ((DismissListener)(host == null ? getActivity() : host)).onDismissed();
        }
        // Popping reverses the transaction from showIfNeeded; the fragment must still be attached,
        // since getActivity is dereferenced.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * replaceAll treats each pattern as a regex, so the dot in the last pattern matches any
     * character. A '$' or '\' in phoneNumberDisplay or micrositeUrlDisplay is read as replacement syntax.
     */
    public final String fillPlaceholders(String s) {
        // Each replacement runs on the result of the previous one, and message must be non-null.
        // For example, "Welcome, MVPD_FRIENDLY_NAME" with mvpdFriendlyName "Provider" yields
        // "Welcome, Provider".
        return s.replaceAll("MVPD_FRIENDLY_NAME", mvpdFriendlyName)
                .replaceAll("844-71-STARZ", message.phoneNumberDisplay)
                .replaceAll("KEEPSTARZ.COM!", message.micrositeUrlDisplay);
    }
}
