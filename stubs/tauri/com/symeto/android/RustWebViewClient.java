// Stand-in for the web view client that Tauri generates: remembers the page's current URL.
package com.symeto.android;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RustWebViewClient extends WebViewClient {
    private volatile String currentUrl = "http://tauri.localhost/";

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
        super.onPageStarted(view, url, favicon);
    }

    public String getCurrentUrl() {
        return currentUrl;
    }
}
