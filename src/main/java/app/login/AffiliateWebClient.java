/*
 * Drives a WebView affiliate login, showing the wait layout during loads and scaling each finished
 * page to the view's width. A redirect to the app's own scheme hides the page and continues login
 * through AuthManager's affiliateFinal refresh with the activity's load listener.
 */
package app.login;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import com.alroto.handheld.AffiliateLoginActivity;

import java.net.URLDecoder;

import app.config.AuthManager;
import app.filterdrawer.SslErrorWebViewClient;

public class AffiliateWebClient extends SslErrorWebViewClient {
    public final AffiliateLoginActivity activity;

    public AffiliateWebClient(AffiliateLoginActivity activity, int styleDetailView) {
        super(styleDetailView);
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        final float displayDensity = activity.getResources().getDisplayMetrics().scaledDensity;
        // Converts the view width from pixels to scaled-density units; for example, 1080 px at
        // density 3 gives 360, and the script sets zoom to 360 divided by the document width.
        float pageDensity = activity.webView.getWidth() / displayDensity;
        String styleTag = "javascript:document.body.style.zoom=(" + pageDensity + "/document.width)";
        activity.webView.loadUrl(styleTag);
        if (activity.webView.getVisibility() == View.VISIBLE) {
            activity.waitLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.waitLayout.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * When the page redirects back to the app's scheme, hides the page and
     * continues the affiliate login.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The decoded constant has no escapes, so this is an exact string match; a trailing slash,
        // path or query on the URL does not trigger it.
        if (url.equals(URLDecoder.decode("adobepass://android.app"))) {
            activity.webView.setVisibility(View.GONE);
            activity.waitLayout.setVisibility(View.VISIBLE);
            AuthManager.getInstance().affiliateFinal.refresh(activity.loadListener, activity, true);
        }
        // Returns false in every case, so the WebView still loads the URL itself even after the
        // refresh has started.
        return false;
    }
}
