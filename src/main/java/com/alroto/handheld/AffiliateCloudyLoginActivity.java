/*
 * Shows an affiliate's login page in a WebView, taking the affiliate from the launching intent's
 * "CloudPassAffiliate" extra; without that extra the activity finishes at once. The toolbar title
 * is the affiliate's display name, and the home button acts as back.
 */
package com.alroto.handheld;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lionsgate.norvefen.R;

import java.util.HashMap;

import app.account.BasicAffiliate;
import app.filterdrawer.ToolbarHelper;
import app.login.AffiliateCloudyWebClient;
import app.login.BaseStarzActivity;

public class AffiliateCloudyLoginActivity extends BaseStarzActivity
{
    /*.............................
    ............ Data ..............
    .............................*/

    public static final int DEFAULT_CODE;

    static {
        // Assigned in a static block, so DEFAULT_CODE is not a compile-time constant and is not
        // inlined into callers.
        DEFAULT_CODE = 0;
    }

    /*.............................
    ............ Instances .........
    .............................*/

    public WebView webView;
    public View waitLayout;
    public BasicAffiliate affiliate;

    @Override
    public ToolbarHelper createDialogHelper(){
        AffiliateCloudyLoginActivity activity = this;
        ToolbarHelper result = new ToolbarHelper(activity, true);
        BasicAffiliate affiliate = activity.affiliate;
        // A null affiliate gives a null title instead of failing.
        result.title = affiliate == null ? null : affiliate.displayName;
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.affiliate_login);

        webView = (WebView)findViewById(R.id.webview_login);
        waitLayout = findViewById(R.id.wait_layout);
        Intent intent = getIntent();
        affiliate = intent.getParcelableExtra("CloudPassAffiliate");
        if (affiliate == null) {
            // Returns after finish so the rest of onCreate never touches a null affiliate.
            finish();
            return;
        }

        // The page is loaded on every creation, so a recreated activity loads it again.
        {
            // create a webview and load the authorization URL
            String uri = affiliate.loginUrl;
            // Without a webview view in the layout nothing is loaded, but the activity stays open.
            if (null != webView) {
                // The client is given this activity and the message resource for a broken login
                // page.
                WebViewClient client = new AffiliateCloudyWebClient(this, R.string.there_appears_to_be_a_problem_with_the_login_page);
                webView.setWebViewClient(client);

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);

                // The map stays empty, so the page loads with only the WebView's own headers.
                HashMap<String, String> extraHeaders = new HashMap<String, String>();

                // Now load the page
                webView.loadUrl(uri, extraHeaders);
                // The WebView is made visible only after the load has started.
                webView.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id) {
            // Home calls onBackPressed, so the up button behaves exactly like back.
            case android.R.id.home:
                // close this activity
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
