/*
 * Handles a Volley string response describing a survey. When the response carries a positive id,
 * it builds an EthnioSurveyDialog from the response's title, subtitle and body and shows it with
 * the tag "CONFIRM". The survey id stored in the dialog is the one given to the constructor, not
 * the one in the response.
 */
package app.dialog2;

import android.content.res.Resources;

import app.dialog.BaseMessageDialog;
import app.dialog.ConfirmDialog;

import com.lionsgate.norvefen.R;

import org.json.JSONObject;

public final class SurveyResponseCallback implements com.android.volley.Response.Listener<String> {
    public final String surveyId;
    public final Resources resources;
    public final androidx.lifecycle.LifecycleOwner fragmentManager;

    @Override
    public final void onResponse(String response) {
        String results = response;
        try {
            JSONObject survey = new JSONObject(results);
            survey.toString();
            // only a positive survey id offers a survey
            if (survey.has("id") && Integer.parseInt(survey.get("id").toString()) > 0) {
                String title = survey.get("title").toString();
                String subtitle = survey.get("subtitle").toString();
                ConfirmDialog dialog = ConfirmDialog.newInstance(EthnioSurveyDialog.class, EthnioSurveyDialog.EthnioSurveyListener.class, title, survey.get("body").toString(),
                        resources.getString(R.string.take_survey), resources.getString(R.string.no_thanks), null);
                // These are the argument keys EthnioSurveyDialog reads in onViewCreated.
                dialog.getArguments().putString("survey_id", surveyId);
                dialog.getArguments().putString("arg_subtitle", subtitle);
                BaseMessageDialog.show(dialog, "CONFIRM", fragmentManager, null);
            }
        } catch (Throwable e) {
        }
    }

    public SurveyResponseCallback(String surveyId, Resources resources, androidx.lifecycle.LifecycleOwner fragmentManager) {
        this.surveyId = surveyId;
        this.resources = resources;
        this.fragmentManager = fragmentManager;
    }
}
