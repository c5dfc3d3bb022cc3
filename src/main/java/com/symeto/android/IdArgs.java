/*
 * Tauri command argument holding one id string, defaulting to empty.
 */
package com.symeto.android;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class IdArgs {

    private String id = "";

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }
}
