/*
 * Bridges JavaScript messages from the web view to native code. postMessage forwards each string
 * with the view's id and the client's current URL to Rust.ipc.
 */
package com.symeto.android;

import android.webkit.JavascriptInterface;

public final class Ipc {

    private final RustWebView webView;

    private final RustWebViewClient webViewClient;

    public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    public final RustWebView getWebView() {
        return webView;
    }

    public final RustWebViewClient getWebViewClient() {
        return webViewClient;
    }

    @JavascriptInterface
    public final void postMessage(String value) {
        // Null messages are dropped without any call.
        if (value != null) {
            Rust.ipc(this.webView.getId_2(), this.webViewClient.getCurrentUrl(), value);
        }
    }
}
