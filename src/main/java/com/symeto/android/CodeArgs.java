/*
 * Tauri command argument carrying one code string, defaulting to empty.
 */
package com.symeto.android;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class CodeArgs {

    private String code = "";

    public final String getCode() {
        return code;
    }

    public final void setCode(String code) {
        this.code = code;
    }
}
