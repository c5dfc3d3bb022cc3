/*
 * Tauri command arguments: a uri string defaulting to empty, and an optional mime type that stays
 * null unless given.
 */
package com.symeto.android;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class OpenArgs {

    private String uri = "";

    private String mime;

    public final String getUri() {
        return uri;
    }

    public final void setUri(String uri) {
        this.uri = uri;
    }

    public final String getMime() {
        return mime;
    }

    public final void setMime(String mime) {
        this.mime = mime;
    }
}
