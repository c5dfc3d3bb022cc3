/*
 * Tauri command argument carrying one url string, defaulting to empty.
 */
package com.symeto.android;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ProbeArgs {

    private String url = "";

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
