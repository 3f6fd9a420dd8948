/*
 * Runs a WebView login page, showing the host activity's wait layout while pages load and hiding
 * it when a load finishes. When a finished page is one of four assertion endpoints, it reads the
 * user_token field from the JSON body the page displays. A non-empty token is written onto the
 * activity's affiliate, which is returned as the activity result before the activity finishes.
 * Otherwise an error toast dialog is shown and the page stays open. The client reads and writes
 * the activity's webView, waitLayout and affiliate fields directly.
 */
package app.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SafeBrowsingResponse;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lionsgate.norvefen.R;
import com.alroto.handheld.AffiliateCloudyLoginActivity;

import app.account.BasicAffiliate;
import app.dialog.BaseMessageDialog;
import app.dialog2.ToastDialog;
import app.filterdrawer.SslErrorWebViewClient;

public class AffiliateCloudyWebClient extends SslErrorWebViewClient {
    /**
     * Host activity; its webView, waitLayout and affiliate fields are used from the page
     * callbacks.
     */
    public final AffiliateCloudyLoginActivity activity;

    public AffiliateCloudyWebClient(AffiliateCloudyLoginActivity activity, int styleDetailView) {
        super(styleDetailView);
        this.activity = activity;
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        super.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The wait layout is only hidden while the web view is visible, so a hidden web view keeps
        // the wait layout up.
        if (activity.webView.getVisibility() == View.VISIBLE) {
            activity.waitLayout.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(url)) {
            // A prefix match, so any query string after the assertion path still triggers the
            // token read.
            if (url.startsWith("https://sp-cert.tbxnet.com/v2/auth/oauth2/assert") ||
                    url.startsWith("https://sp.tbxnet.com/v2/auth/oauth2/assert") ||
                    url.startsWith("https://sp-cert.tbxnet.com/v2/auth/saml/assert") ||
                    url.startsWith("https://sp.tbxnet.com/v2/auth/saml/assert")) {
                // The script parses the whole page text as JSON, and evaluateJavascript hands back
                // the result JSON-encoded. A string token therefore arrives wrapped in double
                // quotes, and a missing field arrives as the text null.
                activity.webView.evaluateJavascript("javascript:JSON.parse(document.documentElement.innerText).user_token;",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                String value = s;
                                // The text "null", ignoring case and surrounding spaces, counts as
                                // no token, the same as a null or empty callback value.
                                if (value != null && !TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value.trim())) {
                                    // Removes every double quote, not only the outer pair; for
                                    // example "\"abc\"" becomes abc.
                                    value = value.replaceAll("\"", "");
                                } else {
                                    value = null;
                                }
                                final Intent intent = new Intent();
                                // Checked again after quote removal: a value of just two quotes
                                // becomes empty here and goes to the error branch.
                                if (value != null && !TextUtils.isEmpty(value)) {
                                    BasicAffiliate affiliate = activity.affiliate;
                                    // The token is set on the activity's affiliate object, which
                                    // is then put in the result under the key
                                    // "CloudPassAffiliate".
                                    affiliate.lastToken = value;
                                    intent.putExtra("CloudPassAffiliate", affiliate);
                                    activity.setResult(Activity.RESULT_OK, intent);
                                    activity.finish();
                                } else {
                                    // On a missing token the activity is not finished and no
                                    // result is set, so the user stays on the page.
                                    final String message = activity.getResources().getString(R.string.error);
                                    final AffiliateCloudyLoginActivity host = activity;
                                    ToastDialog failedDialog = ToastDialog.newInstance(message, -1);
                                    BaseMessageDialog.show(failedDialog, null, host, null);
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Shown before calling super so the wait layout appears at the start of every load,
        // including redirects that pass through the assertion URL.
        activity.waitLayout.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        super.onSafeBrowsingHit(view, request, threatType, callback);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = super.shouldInterceptRequest(view, request);
        return response;
    }

    /**
     * Delegates entirely to the superclass; the assertion endpoints are detected in
     * onPageFinished, not here.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }
}
