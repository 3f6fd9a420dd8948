/*
 * Shows the FAQ list, driven by a ListViewModel whose state machine reports through onChanged. An
 * error state shows a dialog, and the presenter state starts population. The populate state builds
 * the adapter and item views, then returns the machine to idle. Tapping an entry highlights it and
 * opens QuestionActivity with that entry. The fragment's executor is paused in onPause and resumed
 * in onResume.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.account.Questionnaire;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.dialog.BaseViewModel;
import app.dialog.ListViewModel;
import app.dialog2.DrawableDialog;
import errors.ErrorDescriber;
import app.base.BaseActivity;
import app.update.PausableExecutor;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.QuestionActivity;
import com.alroto.handheld.reporting.EventStream;

public class FaqFragment extends Fragment implements AdapterView.OnItemClickListener, MiscActivity.FragmentIdProvider, androidx.lifecycle.Observer, PausableExecutor.PausableExecutorOwner {

    public static final String TAG = FaqFragment.class.getSimpleName();

    public ListView faqList;
    public FaqAdapter faqAdapter;
    public LinearLayout componentContainer;
    public ListViewModel viewModel;

    /**
     * Returned by getExecutor; paused in onPause and resumed in onResume.
     */
    public final PausableExecutor pageHelper = new PausableExecutor(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.faq_fragment_main, null);
        // Either view may be missing from the layout, so onChanged checks each for null.
        faqList = (ListView) view.findViewById(R.id.main_faq_list);
        componentContainer = (LinearLayout) view.findViewById(R.id.component_container);
        return view;
    }

    @Override
    public void onPause() {
        pageHelper.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        pageHelper.resume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.faq);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.faq, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewModel = BaseViewModel.getViewModel(this, this, ListViewModel.class);
        // The flag is true when recreated from saved state, and this fragment is the state
        // observer.
        viewModel.start(savedInstanceState != null, this);
    }

    @Override
    public void onChanged(Object load) {
        BaseViewModel.State state = (BaseViewModel.State) load;
        BaseViewModel.StateMachine machine = state.machine;

        machine.logStateChange(TAG, "loadObserver");

        // States are matched by identity against the machine's own state objects.
        if (state == machine.errorPromptNeeded) {
            DrawableDialog.showTypedMessage(
                    ErrorDescriber.getTitle(machine.getVolleyError(), getResources()),
                    ErrorDescriber.getMessage(machine.getVolleyError(), getResources()),
                    null, this);

            // The prompt is marked done right after the dialog is shown.
            machine.onErrorPromptDone(this);

        } else if (state == machine.populatePresentersNeeded) {
            machine.startPopulate(this);
        } else if (state == machine.populateNeeded) {
            // The adapter is built even when the list view is absent, and onItemClick reads its
            // entries.
            faqAdapter = new FaqAdapter(getContext(), viewModel.sourceItems);
            if (faqList != null) {
                faqList.setAdapter(faqAdapter);
                faqList.setOnItemClickListener(this);
            }
            if (componentContainer != null) {
                // Adds one FaqItemView per entry to the container layout.
                for (Questionnaire it : viewModel.sourceItems) {
                    FaqItemView layout = new FaqItemView(getContext(), it);
                    componentContainer.addView(layout);
                }
            }
            // Returns the machine to idle after the populate pass.
            machine.resetIdle();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Marks the tapped entry as selected and repaints so its colour changes. It then opens
        // QuestionActivity with the entry as the "faq_obj" extra; the host must be a BaseActivity.
        Questionnaire selected = faqAdapter.faqs.get(position);
        faqAdapter.selected = selected;
        faqAdapter.notifyDataSetChanged();
        BaseActivity activity = (BaseActivity) getActivity();
        Intent intent = new Intent(activity, QuestionActivity.class);
        intent.putExtra("faq_obj", selected);
        activity.startActivity(intent);
    }

    @Override
    public PausableExecutor getExecutor() {
        return pageHelper;
    }

    @Override
    public int getFragmentId() {
        // Fixed id 117, reported to the host activity.
        return 117;
    }
}
