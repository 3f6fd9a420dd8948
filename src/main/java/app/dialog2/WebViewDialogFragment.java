/*
 * Dialog that loads the billing web page in a WebView, with a subscription token appended as a
 * query parameter. show creates the dialog with the base info style, displays it under a fixed tag
 * and always returns true. When the fragment is destroyed it finishes the activity's task and
 * exits the process, so closing this dialog also closes the app.
 */
package app.dialog2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.dialog.BaseMessageDialog;
import app.filterdrawer.UiHelpers;

import com.lionsgate.norvefen.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;

public class WebViewDialogFragment extends BaseMessageDialog<WebViewDialogFragment, WebViewDialogFragment.WebViewDialogCallback> {


    public static boolean show(final androidx.lifecycle.LifecycleOwner activity) {
        BaseMessageDialog.show(BaseMessageDialog.createDialog(
                WebViewDialogFragment.class,
                WebViewDialogCallback.class,
                null,
                null,
                R.style.BASE_INFO_DIALOG),
                "NORVEFEN_WEBVIEW_DIALOG",
                activity,
                null
        );
        return true;
    }

    @Override
    public View createContentView(final LayoutInflater inflater) {
        final View contentView = inflater.inflate(R.layout.norvefen_webview_dialog, null, false);

        return contentView;
    }

    private class UrlLoadingWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            // Returning false makes the WebView load every navigation itself rather than handing
            // it to another app.
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View baseView = super.onCreateView(inflater, container, savedInstanceState);

        WebView myWebView = baseView.findViewById(R.id.dialog_webview);
        myWebView.setWebViewClient(new UrlLoadingWebViewClient());

        String billingWebUrl = UiHelpers.getBillingWebUrl();
        
        // Nothing is loaded when getContext() is null or the billing URL is empty, so the WebView stays
        // blank.
        if(getContext() != null) {
            Context context = getContext().getApplicationContext();

            if (!TextUtils.isEmpty(billingWebUrl)) {

                try {
                    // If building the token throws, the assignment never happens, so the page is
                    // still loaded, just without the token parameter.
                    billingWebUrl += "?token=" + UiHelpers.buildSubscriptionJwt();
                } catch (UnsupportedEncodingException e) {
                    e.toString();
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.toString();
                    e.printStackTrace();
                }

                // The cache lives in the application context's cache directory, and JavaScript is
                // enabled so the billing page can run its scripts.
                myWebView.getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
                myWebView.getSettings().setAllowFileAccess(true);
                myWebView.getSettings().setAppCacheEnabled(true);
                myWebView.getSettings().setJavaScriptEnabled(true);
                myWebView.loadUrl(billingWebUrl);

            }
        }

        return baseView;
    }


    @Override
    public void onDestroy() {
        // Finishes every activity in the task and then ends the process with status 0.
        super.onDestroy();
        getActivity().finishAffinity();
        System.exit(0);
    }

    @Override
    public int getBackgroundRes() {
        return R.color.base_info_dialog_overlay;
    }

    public interface WebViewDialogCallback extends DismissListener<WebViewDialogFragment> {

    }
}  // end WebViewDialogFragment
