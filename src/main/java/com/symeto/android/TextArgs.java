/*
 * Carries one page command's text argument, which Invoke.parseArgs fills through the setter.
 */
package com.symeto.android;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class TextArgs {

    /**
     * Empty when no text is given.
     */
    private String text = "";

    public final String getText() {
        return text;
    }

    /**
     * Stores the value as given, null included; the empty default holds only until this is called.
     */
    public final void setText(String text) {
        this.text = text;
    }
}
