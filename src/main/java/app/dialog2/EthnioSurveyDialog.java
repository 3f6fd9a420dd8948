/*
 * Presents a confirm dialog that offers a survey, with an optional subtitle, and records the
 * survey as shown when the dialog closes. onViewCreated reads the survey id and subtitle from the
 * fragment arguments, which SurveyResponseCallback fills in. onDismiss adds that id to a string
 * set kept in AppPrefs, so the ids of surveys already offered stay on record.
 */
package app.dialog2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.dialog.ConfirmDialog;
import app.update.AppPrefs;
import com.lionsgate.norvefen.R;

import java.util.HashSet;
import java.util.Set;

public class EthnioSurveyDialog extends ConfirmDialog<EthnioSurveyDialog, EthnioSurveyDialog.EthnioSurveyListener> {

    public interface EthnioSurveyListener extends ConfirmDialog.ConfirmListener<EthnioSurveyDialog> {

    }

    public String surveyId;
    public String subtitle;
    public TextView subtitleView;

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.ethnio_dialog, null, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        getView().addOnLayoutChangeListener(layoutChangeListener);

        subtitleView = (TextView) v.findViewById(R.id.dialog_subtitle);

        subtitle  = getArguments().getString("arg_subtitle");
        surveyId = getArguments().getString("survey_id");

        // The subtitle is shown only when both the view and the argument exist; otherwise the view
        // keeps its layout visibility.
        if (subtitleView != null && subtitle != null) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        Context context = getContext();
        // remember this survey as already shown
        Set<String> shownSurveys = AppPrefs.getStringSet(context, "com.alroto.mobile.listEthnioSurvey", new HashSet<>());
        // Set.add returns false for an id that is already stored, which skips the write.
        if (shownSurveys.add(surveyId)) {
            AppPrefs.putStringSet(context, "com.alroto.mobile.listEthnioSurvey", shownSurveys);
        }
        super.onDismiss(dialog);
    }
}
