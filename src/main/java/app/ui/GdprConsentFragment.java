/*
 * A full-screen cookie consent screen with performance and advertising checkboxes seeded from
 * AppConfig. Accepting launches a PrivacyConsentOperation with both choices, and each step of that
 * operation arrives in onChanged: success tells a ConsentListener activity and removes this
 * fragment, an error step shows a dialog. The bold link in the info text opens
 * CookiePreferencesFragment on top, committing through the PausableExecutor that onPause marks
 * paused and onResume resumes.
 */
package app.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import app.account.AppConfig;
import app.base.BaseActivity;
import app.update.PausableExecutor;
import app.debugsettings.DebugSettingsManager;
import app.dialog2.DrawableDialog;
import errors.ErrorDescriber;
import app.dialog.PanelVisibilityListener;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PrivacyConsentOperation;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.reporting.AppsFlyerReporting;

import java.util.Objects;

public class GdprConsentFragment extends Fragment implements View.OnClickListener, Observer, PausableExecutor.PausableExecutorOwner {

    public static final String TAG = GdprConsentFragment.class.getSimpleName();

    public final PausableExecutor operationRunner = new PausableExecutor(this);
    public TextView infoText;
    public Button acceptButton;

    public TextView adsTitle;
    public TextView performanceTitle;
    public TextView essentialTitle;
    public AppCompatCheckBox adsCheck;
    public AppCompatCheckBox performanceCheck;


    /**
     * Whatever the lookup finds, a new instance always replaces the content under TAG; commit()
     * runs later, so the returned fragment has no view yet.
     */
    public static GdprConsentFragment show(BaseActivity activity) {
        Class<GdprConsentFragment> fclass = GdprConsentFragment.class;

        GdprConsentFragment fragment = AppUtils.findFragmentMatching(activity, fclass, TAG, android.R.id.content);
        activity.toString();
        if (fragment != null)
            fragment.toString();

        fragment = new GdprConsentFragment();

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(android.R.id.content, fragment, TAG);
        fragmentTransaction.commit();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.toString();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.toString();
        // Inflating with no parent means the layout params on the root of gdpr_fragment are not
        // applied.
        View rootView = inflater.inflate(R.layout.gdpr_fragment, null);
        return rootView;
    }

    @Override
    public void onDestroy() {
        this.toString();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        this.toString();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Paused before super.onPause and resumed after super.onResume, so the executor is only
        // active while the fragment is resumed.
        operationRunner.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        operationRunner.resume();

        // The activity hears onShown both here and from onViewCreated, so it is told on creation
        // and on every resume.
        if (getActivity() instanceof PanelVisibilityListener)
            ((PanelVisibilityListener) getActivity()).onShown();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.toString();

        acceptButton = view.findViewById(R.id.button_accept);
        infoText = view.findViewById(R.id.info_text);

        setupInfoText();

        acceptButton.setOnClickListener(this);

        if (getActivity() instanceof PanelVisibilityListener)
            ((PanelVisibilityListener) getActivity()).onShown();

        performanceCheck = view.findViewById(R.id.check_performance);
        adsCheck = view.findViewById(R.id.check_advertising);
        // Each view creation sets the boxes from AppConfig's current accepted flags.
        performanceCheck.setChecked(AppConfig.CookiesCategory.Performance.accepted);
        adsCheck.setChecked(AppConfig.CookiesCategory.Ads.accepted);

        adsTitle = view.findViewById(R.id.ads_title);
        performanceTitle = view.findViewById(R.id.performance_title);
        essentialTitle = view.findViewById(R.id.essential_title);

        adsTitle.setText(AppConfig.CookiesCategory.Ads.title);
        essentialTitle.setText(AppConfig.CookiesCategory.Essential.title);
        performanceTitle.setText(AppConfig.CookiesCategory.Performance.title);
    }

    @Override
    public void onChanged(Object prevOp) {
        // The observed value is one step of an OperationState and is matched by identity against
        // that state's success and errorPrompt items; success and every other step continue with
        // transition(TRUE), while an error prompt transitions with FALSE and returns early.
        OperationViewModel.OperationStateItem prev = (OperationViewModel.OperationStateItem) prevOp;
        OperationViewModel.OperationState sd = prev.owner;

        sd.owner.logState(TAG,"onOperationStep");
        if (prev == sd.success) {
            if (getActivity() instanceof ConsentListener)
                ((ConsentListener) getActivity()).onConsentAccepted();

            FragmentManager fm = getFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            // Found by the same TAG that show() uses when adding the fragment.
            trans.remove(getFragmentManager().findFragmentByTag(TAG));
            trans.commit();

        } else if (prev == sd.errorPrompt) {
            // Title and message both come from ErrorDescriber for the operation's stored error.
            DrawableDialog.showTypedMessage(ErrorDescriber.getTitle(sd.error, getResources()), ErrorDescriber.getMessage(sd.error, getResources()), null, this);
            sd.transition(Boolean.FALSE, null, this, false);
            return;
        }

        sd.transition(Boolean.TRUE, null, this, false);
    }

    @Override
    public void onClick(View view) {
        if (view == acceptButton) {
            AppUtils.isFragmentAlive(this);
            Objects.toString(getView());
            Objects.toString(getActivity());

            AppUtils.isLifecycleAlive(getActivity(), false);
            AppUtils.isLifecycleAlive(getActivity(), true);

            DebugSettingsManager debugSettings = DebugSettingsManager.instance;
            if (debugSettings != null)
                debugSettings.setForceShowGdpr(getContext(), false);

            // Applied before the operation is launched, so the ads choice reaches tracking whether
            // or not the operation later succeeds.
            AppsFlyerReporting.getInstance().enableTracking(adsCheck.isChecked(), true);

            // Passing this as both arguments makes the operation's steps come back through
            // onChanged.
            OperationViewModel.launchWithParam(this, this, PrivacyConsentOperation.class, new PrivacyConsentOperation.Param(1, performanceCheck.isChecked(), adsCheck.isChecked()));
        }
    }

    @Override
    public PausableExecutor getExecutor() {
        return operationRunner;
    }

    public final void setupInfoText() {
        String appName = getString(com.leanplum.fcm.R.string.app_name);
        // Keeps the first character and lower-cases the rest, so "MYAPP" becomes "Myapp"; an empty
        // app name makes substring throw.
        appName = appName.substring(0, 1) + appName.substring(1).toLowerCase();

        String learnMoreStr = getString(R.string.learn_more).toUpperCase();
        String fullText = getString(R.string.gdpr_cookie_message_new, learnMoreStr, appName);

        SpannableString ss = new SpannableString(fullText);

        // The link text is upper-cased before formatting so this search finds exactly the text the
        // format inserted; the first occurrence is taken, and if it is absent indexOf gives -1 and
        // setSpan throws.
        int startIndex = fullText.indexOf(learnMoreStr);
        int endIndex = startIndex + learnMoreStr.length();
        ss.setSpan(new LearnMoreSpan(this), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        infoText.setText(ss);
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Opens the cookie preferences screen when the bold link in the info text is tapped.
     */
    public class LearnMoreSpan extends ClickableSpan {
        public final Fragment fragment;

        public LearnMoreSpan(Fragment fragment) {
            this.fragment = fragment;
            String.valueOf(fragment);
        }

        @Override
        public void onClick(View v) {
            GdprConsentFragment self = GdprConsentFragment.this;
            String.valueOf(fragment);
            AppUtils.isFragmentAlive(self);
            Objects.toString(self.getView());
            Objects.toString(self.getActivity());

            AppUtils.isLifecycleAlive(self.getActivity(), false);
            AppUtils.isLifecycleAlive(self.getActivity(), true);

            // A detached fragment has no activity, so the tap is ignored.
            if (!AppUtils.isFragmentAlive(self))
                return;
            FragmentTransaction trans = self.getActivity().getSupportFragmentManager().beginTransaction();
            // adds the fragment over the current content
            trans.add(android.R.id.content, new CookiePreferencesFragment(), CookiePreferencesFragment.TAG);
            trans.addToBackStack(CookiePreferencesFragment.TAG);
            String taskName = TAG + " showLearnMore";
            PausableExecutor executor = self.operationRunner;
            // The commit is handed to the fragment's own executor instead of being run straight
            // from the click.
            executor.dispatch(executor.wrap(new CommitTransactionRunnable(self, trans), "runSafe-" + taskName), executor.owner, false, -1L);

            // Rebuilding the text gives the view fresh spans after the tap.
            setupInfoText();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws the link opaque white with no underline; the bold weight comes from the
            // separate StyleSpan.
            ds.setColor(0xFFFFFFFF);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Implemented by a host activity that needs to know when consent succeeds; without it the
     * fragment is still removed.
     */
    public interface ConsentListener {
        void onConsentAccepted();
    }
}
