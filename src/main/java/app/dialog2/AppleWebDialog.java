/*
 * Loads the URL from the "URL" argument into a WebView and turns the first navigation the page
 * attempts into an auth result. WebAuthClient intercepts navigations. When one starts with the
 * static redirectUrl, id_token and code are read from it. Either way the listener's onAuthResult
 * is called, possibly with two nulls, and the dialog is dismissed. redirectUrl is shared by all
 * instances and must be set before the page navigates, or every result arrives as nulls.
 */
package app.dialog2;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.dialog.BaseMessageDialog;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.BaseApplication;

public class AppleWebDialog extends BaseMessageDialog<AppleWebDialog, AppleWebDialog.AppleWebDialogListener> {
    @Override
    public View createContentView(LayoutInflater layoutInflater) {
        View rootView = layoutInflater.inflate(R.layout.apple_web_dialog, null, false);

        View closeView = rootView.findViewById(R.id.dialog_close);
        // SubscriptionClickListener action 0 casts its target to AppleWebDialog and dismisses it.
        closeView.setOnClickListener(new SubscriptionClickListener(this, 0));

        return rootView;
    } // createContentView()

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = super.onCreateView(layoutInflater, viewGroup, bundle);

        Bundle argumentBundle = getArguments();

        WebView dialogWebView = (WebView) rootView.findViewById(R.id.dialog_webview);
        dialogWebView.setWebViewClient(new WebAuthClient());

        // Missing arguments or a missing "URL" key leave url null, and a null or empty url leaves
        // the WebView unloaded.
        String url = (argumentBundle != null) ? argumentBundle.getString("URL") : null;
        // The WebView is configured and loaded only when getContext() returns non-null.
        if (getContext() != null) {
            Context context = getContext().getApplicationContext();
            if (!TextUtils.isEmpty(url)) {
                dialogWebView.getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
                dialogWebView.getSettings().setAllowFileAccess(true);
                dialogWebView.getSettings().setAppCacheEnabled(true);
                dialogWebView.getSettings().setJavaScriptEnabled(true);
                // Offline and online states get different cache modes. The application object must
                // be a BaseApplication, or this cast throws.
                if (((BaseApplication) context.getApplicationContext()).isOffline()) {
                    dialogWebView.getSettings().setCacheMode(1);
                } else {
                    dialogWebView.getSettings().setCacheMode(-1);
                }
                dialogWebView.toString();
                context.toString();
                dialogWebView.loadUrl(url);
            }
        }

        return rootView;
    } // onCreateView()

    public class WebAuthClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // Requests without a URL are ignored and do not dismiss. The true returned below keeps
            // the WebView from following any navigation itself.
            if (webResourceRequest != null && webResourceRequest.getUrl() != null) {
                String url = webResourceRequest.getUrl().toString();
                String idToken = null;
                String code = null;
                // A URL not starting with the redirect, or an empty redirectUrl, skips parsing and
                // reports null for both. E.g. a redirect ending in "#id_token=a&code=b" becomes
                // "?id_token=a&code=b" and yields a and b. Every "#" is replaced, not just the
                // first.
                if (!TextUtils.isEmpty(redirectUrl) && url.startsWith(redirectUrl)) {
                    // the redirect carries its result in the fragment, so parse it as a query
                    url = url.replace("#", "?");
                    Uri uri = Uri.parse(url);
                    idToken = uri.getQueryParameter("id_token");
                    code = uri.getQueryParameter("code");
                }

                // The listener gets the result before the dialog is dismissed.
                listener.onAuthResult(idToken, code);
                AppleWebDialog.this.dismissPending = true;
                AppleWebDialog.this.dismiss();
            }

            return true;
        } // shouldOverrideUrlLoading()
    } // class WebAuthClient

    /**
     * Either value can be null when the redirect lacked it or the navigation did not start with
     * redirectUrl.
     */
    public interface AppleWebDialogListener extends BaseMessageDialog.DismissListener<AppleWebDialog> {
        void onAuthResult(String idToken, String code);
    }

    /**
     * Static, so one value serves every instance; it is read again on each intercepted navigation.
     */
    public static String redirectUrl;

    @Override
    public int getBackgroundRes() {
        return R.color.base_info_dialog_overlay;
    }
} // class AppleWebDialog
