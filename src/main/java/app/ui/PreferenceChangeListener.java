/*
 * Shows a confirmation snackbar on the DebugFragment when a debug switch changes, with kind
 * picking the text: 0 for country, 1 for video options, any other value for GDPR options.
 */
package app.ui;

import android.widget.CompoundButton;

public final class PreferenceChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final DebugFragment target;
    public final int kind;

    public PreferenceChangeListener(DebugFragment instance, int kind) {
        this.kind = kind;
        target = instance;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        // The new checked state is not used; only kind decides what is shown.
        switch (kind) {
            case 0: {
                DebugFragment instance = this.target;
                instance.showSnackbar("Country Updated", true, true);
                return;
            }
            case 1: {
                DebugFragment instance = this.target;
                instance.showSnackbar("Video Options Changed", true, true);
                return;
            }
            default: {
                DebugFragment instance = this.target;
                instance.showSnackbar("Gdpr Options Changed", true, true);
            }
        }
    }
}
