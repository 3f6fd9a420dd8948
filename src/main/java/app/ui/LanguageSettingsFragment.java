/*
 * Builds the language picker at runtime: one radio button per supported language from
 * LocaleManager, each tagged with its CodecName, and applies a language as soon as its button
 * becomes checked.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.MiscActivity;

import app.update.LocaleManager;
import player.CodecName;

public class LanguageSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, MiscActivity.FragmentIdProvider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View resolvedContent = inflater.inflate(R.layout.language_settings_fragment, null);
        TextView subtitle = (TextView) resolvedContent.findViewById(R.id.subtitle);
        subtitle.setText(getString(R.string.select_a_default_language, getString(com.leanplum.fcm.R.string.app_name).toUpperCase()));
        RadioGroup rgb = (RadioGroup) resolvedContent.findViewById(R.id.rgb_languages);
        int id = 0;
        for (CodecName language : LocaleManager.instance.getSupportedLanguages()) {
            // The child-count check puts a 1dp separator before every button except the first,
            // e.g. three languages give button, separator, button, separator, button.
            if (rgb.getChildCount() > 0) {
                View separator = new View(getContext());
                separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(1.0F, getResources())));
                separator.setBackgroundColor(getResources().getColor(R.color.color03));
                rgb.addView(separator);
            }
            // Inflating into rgb attaches the new button and returns the group, so the button is
            // fetched as the last child.
            inflater.inflate(R.layout.language_settings_radio_btn, rgb);
            RadioButton childBtn = (RadioButton) rgb.getChildAt(rgb.getChildCount() - 1);
            childBtn.setText(language.getDisplayName());
            childBtn.setTag(language);
            // Ids count up from 0 in list order so the RadioGroup can tell the buttons apart for
            // single selection.
            childBtn.setId(id++);
            childBtn.setOnCheckedChangeListener(this);

            if (LocaleManager.instance.getLanguage().equals(language)) {
                // The listener is already attached, so checking the current language here also
                // calls applyLanguage for it during view creation.
                childBtn.setChecked(true);
            }
        }
        View settingsButton = resolvedContent.findViewById(R.id.application_settings_button);
        boolean settingsVisible = SettingsFragment.isSettingsVisible(this);
        if (!settingsVisible) {
            settingsButton.setVisibility(View.GONE);
        }

        return resolvedContent;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking the previously selected button also reaches this method; the isChecked guard
        // keeps only the newly selected language.
        if (isChecked) {
            buttonView.getTag().toString();
            LocaleManager.instance.applyLanguage((CodecName) buttonView.getTag(), true);
        }
    }

    @Override
    public int getFragmentId() {
        return 115;
    }
}
