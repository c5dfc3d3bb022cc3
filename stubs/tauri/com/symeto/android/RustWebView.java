// Stand-in for the web view that Tauri generates: the page's WebView under its label, with the first
// commit's Ipc exposed to the page's script as the "ipc" bridge.
package com.symeto.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled")
public class RustWebView extends WebView {
    private final String label;

    public RustWebView(Context context, String label, RustWebViewClient client) {
        super(context);
        this.label = label;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(client);
        addJavascriptInterface(new Ipc(this, client), "ipc");
    }

    public String getId_2() {
        return label;
    }
}
