package com.symeto.android;

import app.tauri.annotation.InvokeArg;

/**
 * Tauri fills this from the command's arguments.
 */
@InvokeArg
public final class SinceArgs {

    /**
     * The value the caller saw last; 0 when omitted.
     */
    private long since;

    public final long getSince() {
        return since;
    }

    public final void setSince(long since) {
        this.since = since;
    }
}
