package login;

import android.view.MotionEvent;
import android.view.View;

import com.alroto.handheld.AffiliateLoginActivity;

/**
 * Touch listener of the affiliate login WebView: a touch gives the page the focus, so its input
 * fields get the keyboard. The touch itself is left to the WebView.
 */
public final class LoginTouchListener implements View.OnTouchListener {
    public final AffiliateLoginActivity activity;

    public LoginTouchListener(AffiliateLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!view.hasFocus()) {
                    view.requestFocus();
                }
                break;
        }
        return false;
    }
}
