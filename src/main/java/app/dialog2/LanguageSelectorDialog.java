/*
 * Lists the languages from LocaleManager as radio buttons, one per language with a thin separator
 * between neighbours, and preselects English. Close and done are wired to click handlers bound to
 * this dialog. The subtitle inserts the upper-cased app name into its message.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import app.norvefen.catalog.CodecType;
import app.dialog.BaseMessageDialog;
import player.CodecName;
import app.update.LocaleManager;

public class LanguageSelectorDialog extends BaseMessageDialog<LanguageSelectorDialog, LanguageSelectorDialog.LanguageSelectorListener>
{
    public static final String TAG = LanguageSelectorDialog.class.getSimpleName();

    public RadioGroup languageGroup;

    @Override
    public int getBackgroundRes()
    {
        return android.R.color.transparent;
    }

    @Override
    public View createContentView(@NonNull LayoutInflater inflater)
    {
        return inflater.inflate(R.layout.language_selector_dialog, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        getView().addOnLayoutChangeListener(layoutChangeListener);
        view.findViewById(R.id.close).setOnClickListener(new ActionClickListener(this, 1));
        view.findViewById(R.id.done).setOnClickListener(new SubscriptionClickListener(this, 2));

        TextView subtitle = view.findViewById(R.id.subtitle);
        subtitle.setText(getString(R.string.looks_like_your_device_language, getString(R.string.app_name).toUpperCase()));

        languageGroup = view.findViewById(R.id.rgb_languages);
        int index = 0;
        {
            for(CodecName language : LocaleManager.instance.getSupportedLanguages())
            {
                // A separator is added only when the group already has children, so the first
                // button has none above it and N languages give N-1 separators.
                if (languageGroup.getChildCount() > 0)
                {
                    View separator = new View(requireContext());
                    separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(1.0f, getResources())));
                    separator.setBackgroundColor(getResources().getColor(R.color.color03));
                    languageGroup.addView(separator);
                }

                // Passing languageGroup as root attaches the inflated button, so it is read back
                // as the group's last child.
                LayoutInflater.from(requireContext()).inflate(R.layout.language_settings_radio_btn, languageGroup);
                RadioButton radioButton = (RadioButton) languageGroup.getChildAt(languageGroup.getChildCount() - 1);
                radioButton.setText(language.getDisplayName());
                // The tag holds the CodecName, so the language can be read back from the checked
                // button.
                radioButton.setTag(language);
                // Ids count 0, 1, 2 over buttons only; separators get no id, so a button's id is
                // its position among the languages.
                radioButton.setId(index++);
                // A language is checked when it is English itself or its canonical form is
                // English.
                if (language == CodecType.ENGLISH.codecName || language.getCanonical() == CodecType.ENGLISH.codecName)
                {
                    radioButton.setChecked(true);
                }
            }
        }
    }

    public interface LanguageSelectorListener extends BaseMessageDialog.DismissListener<LanguageSelectorDialog>
    {
    }
}
