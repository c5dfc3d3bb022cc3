// Stand-in for the activity that Tauri generates: shows the app's RustWebView and, where Tauri's Rust core
// would, loads SymetoPlugin under the name the page calls ("symeto") and hands it its lifecycle.
package com.symeto.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginManager;

public abstract class TauriActivity extends AppCompatActivity {
    private Plugin plugin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RustWebView webView = new RustWebView(this, "main", new RustWebViewClient());
        setContentView(webView);
        plugin = new SymetoPlugin(this);
        PluginManager.load("symeto", plugin);
        plugin.load(webView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        plugin.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginManager.foreground = this;
        plugin.onResume(this);
    }

    @Override
    protected void onPause() {
        if (PluginManager.foreground == this) PluginManager.foreground = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        plugin.onRequestPermissionsResult(requestCode);
    }
}
