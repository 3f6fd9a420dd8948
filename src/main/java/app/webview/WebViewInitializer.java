/*
 * Creates the owner's WebView once and prepares it for caching web content. When no view exists,
 * it builds one on the application context and enables app cache, database, JavaScript and DOM
 * storage, with the cache directory as the app cache path. It then installs the chrome and view
 * clients, queues a ViewEvent for the new view and tells the owner the view was created.
 */
package app.webview;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lionsgate.norvefen.R;

import events.ViewEvent;

import he.RequestQueue;

public class WebViewInitializer implements Runnable {
    public WebViewInitializer(WebCacheHolder webCacheHolder) {
        this.host = webCacheHolder;
    }

    @Override
    public void run() {
        try {
            if (this.host.webView == null) {
                this.host.webView = new WebView(this.host.cacheEnv.context.getApplicationContext());
                String absolutePath = this.host.cacheEnv.cacheDir.getAbsolutePath();
                WebSettings settings = this.host.webView.getSettings();
                settings.setAppCacheEnabled(true);
                settings.setDatabaseEnabled(true);
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setAppCachePath(absolutePath);
                this.host.webView.setWebChromeClient(new WebChromeClientImpl(this.host.errorReporter));
                this.host.webView.setWebViewClient(new WebViewClientImpl(this.host));
                ((RequestQueue) this.host.dispatcher).enqueueEvent(new ViewEvent(this.host.webView));
                this.host.onWebViewCreated();
            }
        } catch (Throwable th) {
            // Any failure while building the view is reported instead of thrown, so the thread
            // running this task keeps going.
            this.host.errorReporter.reportError(R.string.webview_dispatcher_error_creating_webview, th);
        }
    }

    public final WebCacheHolder host;
}
