package app.dialog2;

import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import app.dialog.BaseMessageDialog;

/**
 * Receives the survey service's is-active answer for one survey id, and offers the survey in an
 * EthnioSurveyDialog on the given screen when it is active.
 */
public class EthnioSurveyCheck implements Response.Listener<String> {
    public static final String TAG = "EthnioSurveyDialog";

    public final String surveyId;
    public final Resources resources;
    public final FragmentActivity host;

    public EthnioSurveyCheck(String surveyId, Resources resources, FragmentActivity host) {
        this.surveyId = surveyId;
        this.resources = resources;
        this.host = host;
    }

    @Override
    public void onResponse(String response) {
        // The service answers true while the survey takes participants.
        if (response == null || !"true".equalsIgnoreCase(response.trim()) || !AppUtils.isFragmentHostAlive(host)) {
            return;
        }
        EthnioSurveyDialog dialog = BaseMessageDialog.createDialog(EthnioSurveyDialog.class, EthnioSurveyDialog.EthnioSurveyListener.class,
                resources.getString(R.string.take_survey), null, R.style.BASE_DIALOG);
        dialog.getArguments().putString("survey_id", surveyId);
        BaseMessageDialog.show(dialog, TAG, host, null);
    }
}
