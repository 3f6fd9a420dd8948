/*
 * Lets the user choose which optional cookie categories to accept and saves the choice through
 * PrivacyConsentOperation. Its labels and starting states come from AppConfig.CookiesCategory.
 * Only the performance and advertising checkboxes are kept as fields and sent. The essential one
 * is only labelled. View creation attaches this fragment as observer of the operation, and Save
 * relaunches it with the checked values. onChanged then leaves the screen on success, or shows an
 * error dialog. Placed inside a SettingsPageProvider parent, the page drops its cancel button and
 * uses settings styling.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.account.AppConfig;
import app.dialog2.DrawableDialog;
import errors.ErrorDescriber;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PrivacyConsentOperation;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.MiscActivity;

public class CookiePreferencesFragment extends Fragment
        implements MiscActivity.FragmentIdProvider, Observer {
    /**
     * Used as the log tag when onChanged logs operation state.
     */
    public static final String TAG = CookiePreferencesFragment.class.getSimpleName();
    public AppCompatCheckBox performanceCheckBox;
    public AppCompatCheckBox advertisingCheckBox;
    public Button saveButton;
    public View cancelButton;

    public CookiePreferencesFragment () {
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the root tag are not applied against a
        // container.
        View root = inflater.inflate(R.layout.cookie_preferences_fragment, null);

        ((TextView) root.findViewById(R.id.essential_description)).setText(AppConfig.CookiesCategory.Essential.description);
        ((AppCompatCheckBox) root.findViewById(R.id.cbx_essential)).setText(AppConfig.CookiesCategory.Essential.title);

        ((TextView) root.findViewById(R.id.performance_description)).setText(AppConfig.CookiesCategory.Performance.description);
        performanceCheckBox = root.findViewById(R.id.cbx_performance);
        performanceCheckBox.setText(AppConfig.CookiesCategory.Performance.title);
        // Checkboxes start from the currently stored acceptance, so an untouched Save resends the
        // existing choice.
        performanceCheckBox.setChecked(AppConfig.CookiesCategory.Performance.accepted);

        ((TextView) root.findViewById(R.id.advertising_description)).setText(AppConfig.CookiesCategory.Ads.description);
        advertisingCheckBox = root.findViewById(R.id.cbx_advertising);
        advertisingCheckBox.setText(AppConfig.CookiesCategory.Ads.title);
        advertisingCheckBox.setChecked(AppConfig.CookiesCategory.Ads.accepted);

        saveButton = root.findViewById(R.id.btn_done);
        // The lambda's parameter is the clicked view, not a dialog.
        saveButton.setOnClickListener(dialog -> requestCookiesCategories());
        cancelButton = root.findViewById(R.id.btn_cancel);
        // Cancel behaves like the back key and does not save anything.
        cancelButton.setOnClickListener(dialog -> getActivity().onBackPressed());

        // Embedded as a settings page: the button reads "save", tablets get a settings background,
        // and cancel is hidden since the host handles navigation.
        if (getParentFragment() instanceof SettingsPageProvider) {
            saveButton.setText(getString(R.string.save));
            if (AppUtils.hasTabletFlag(getResources())) {
                root.setBackground(getContext().getDrawable(R.drawable.setting_view_background));
            }
            cancelButton.setVisibility(View.GONE);
        } else {
            // Shown on its own, the page gets the full-screen background instead.
            View fragmentRoot = root.findViewById(R.id.fragment_root);
            fragmentRoot.setBackgroundResource(R.drawable.main_back);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Attaches this fragment as observer before any Save, so results of a launch from an
        // earlier view are also delivered to onChanged.
        OperationViewModel.launch(this, this, PrivacyConsentOperation.class);
    }

    /**
     * Save sends the checked categories through the operation that view creation re-attaches to. Its
     * outcome is handled in onChanged.
     */
    private void requestCookiesCategories() {
        // Reads both checkboxes at click time.
        OperationViewModel.launchWithParam(this, this, PrivacyConsentOperation.class, new PrivacyConsentOperation.Param(1, performanceCheckBox.isChecked(), advertisingCheckBox.isChecked()));
    }

    @Override
    public void onChanged(Object input) {
        // The observed item's owner is the operation state whose fields mark which step the item
        // is.
        OperationViewModel.OperationStateItem stateItem = (OperationViewModel.OperationStateItem)input;
        OperationViewModel.OperationState state = stateItem.owner;

        state.owner.logState(TAG, "onOperationStep");
        // On success, a GdprConsentFragment still attached is removed first, so going back does
        // not land on the consent screen again.
        if (stateItem == state.success) {
            // Remove the consent screen if it is still attached, then go back
            Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentByTag(GdprConsentFragment.TAG);
            if (currentFragment!=null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Looks the fragment up again by the same tag rather than reusing currentFragment.
                ft.remove(getActivity().getSupportFragmentManager().findFragmentByTag(GdprConsentFragment.TAG));
                ft.commit();
            }
            getActivity().onBackPressed();
        }
        else if (stateItem == state.errorPrompt) {
            DrawableDialog.showTypedMessage(
                    ErrorDescriber.getErrorTitle(state.error, getResources()),
                    ErrorDescriber.getErrorMessage(state.error, getResources()),
                    null, this);
            state.transition(false, null, this, false);
            return;
        }

        // Reached by success and by every other step that is not an error prompt.
        state.transition(true, null, this, false);
    }

    @Override
    public int getFragmentId () {
        return 116;
    }
}
