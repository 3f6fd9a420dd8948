/*
 * Styles a text link inside the password entry screen. A tap starts the authentication flow at
 * step 2 from the fragment's activity through AuthFlowLauncher.
 */
package app.ui;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;

/**
 * Link inside PasswordEntryFragment. A click opens screen 2 in that fragment's activity.
 */
public class ClickableLinkSpan extends ClickableSpan {

    public final PasswordEntryFragment fragment;

    public ClickableLinkSpan(PasswordEntryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        String screenName = fragment.screenName;
        final boolean hasReceipt = fragment.hasReceipt;
        AuthFlowLauncher.startFlow(fragment.getActivity(), 2);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The link is drawn in color06, bold and without underline, replacing ClickableSpan's
        // default link look.
        ds.setColor(fragment.getResources().getColor(R.color.color06));
        ds.setTypeface(Typeface.DEFAULT_BOLD);
        ds.setUnderlineText(false);
    }
}
