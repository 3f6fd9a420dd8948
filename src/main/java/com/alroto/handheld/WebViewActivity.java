/*
 * Shows a web page in a full-screen activity with a back button, taking the address from the "URL"
 * intent extra.
 */
package com.alroto.handheld;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lionsgate.norvefen.R;

import app.login.BaseStarzActivity;

public class WebViewActivity extends BaseStarzActivity {

    public String url="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before inflating the layout when the app is invalid, since a splash has already
        // been launched.
        if (StarzApplication.redirectIfInvalidApp(this)) {
            return;
        }
        setContentView(R.layout.web_view_activity);

        Intent intent  = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("URL");
        }
        
        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon behaves like the system back key.
                WebViewActivity.this.onBackPressed();
            }
        });

        WebView webView = (WebView) findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        // DOM storage and JavaScript are on, and scripts may open windows without a user gesture.
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true); // enable javascript
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.loadUrl(url.toString());
    }
}
