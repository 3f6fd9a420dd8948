/*
 * Handles WebView certificate errors by showing an alert that names the specific failure and lets
 * the user continue or cancel. The error's primary code picks the title string and the
 * constructor's resource id supplies the message. The callback then resolves the pending
 * SslErrorHandler: it proceeds on the positive button and cancels on the negative button or on
 * dismissal.
 */
package app.filterdrawer;

import android.content.res.Resources;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.lionsgate.norvefen.R;

import app.dialog.BaseMessageDialog;
import app.dialog.ConfirmDialog;
import app.dialog2.AlertDialogFragment;

// Asks the user whether to continue when a page's SSL certificate fails validation.
public class SslErrorWebViewClient extends WebViewClient {
    public static final String TAG = SslErrorWebViewClient.class.getSimpleName();

    /**
     * String resource shown as the alert body for every error type.
     */
    public final int detailResId;
    public AlertDialogFragment.AlertCallback dialogCallback;


    public SslErrorWebViewClient(final int detailResId) {
        this.detailResId = detailResId;
    }


    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        final int primaryError = error.getPrimaryError();
        final int displayErrorStringResID;
        // Only the primary error is examined; any code not listed, such as SSL_INVALID, falls back
        // to the generic invalid-certificate text.
        switch (primaryError) {
            case SslError.SSL_NOTYETVALID:
                displayErrorStringResID = R.string.ssl_certificate_not_yet_valid;
                break;
            case SslError.SSL_EXPIRED:
                displayErrorStringResID = R.string.ssl_certificate_expired;
                break;
            case SslError.SSL_IDMISMATCH:
                displayErrorStringResID = R.string.ssl_certificate_id_mismatch;
                break;
            case SslError.SSL_UNTRUSTED:
                displayErrorStringResID = R.string.ssl_certificate_untrusted;
                break;
            case SslError.SSL_DATE_INVALID:
                displayErrorStringResID = R.string.ssl_certificate_invalid_date;
                break;
            default:
                displayErrorStringResID = R.string.ssl_certificate_invalid;
                break;
        }
        // Requires the WebView to have a FragmentActivity as its context; any other context makes
        // this cast throw.
        final FragmentActivity activity = (FragmentActivity) view.getContext();
        final Resources resources = activity.getResources();
        // A new callback bound to this handler replaces the field on every error. Negative and
        // dismissal both cancel, so loading continues only after an explicit positive choice.
        dialogCallback  = new AlertDialogFragment.AlertCallback() {
            @Override
            public void onPositive(ConfirmDialog confirmDialog) {
                handler.proceed();
            }


            @Override
            public void onNegative(ConfirmDialog confirmDialog) {
                handler.cancel();
            }


            @Override
            public void onDismissed(BaseMessageDialog dialog) {
                handler.cancel();
            }
        };
        AlertDialogFragment.showAlert(
                resources.getString(displayErrorStringResID),
                resources.getString(detailResId),
                resources.getString(R.string.continue_text).toUpperCase(),
                resources.getString(android.R.string.cancel),
                TAG, activity, true);
    }
}
