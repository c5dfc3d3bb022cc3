/*
 * Tauri command arguments for queueing one download. url defaults to empty and kind to "mp4",
 * while height, title and source stay null and subtitles stays false unless the caller sets them.
 */
package com.symeto.android;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class EnqueueArgs {

    private String url = "";

    /**
     * "audio" is the kind that FreeTier.clampHeight treats specially, returning no height.
     */
    private String kind = "mp4";

    /**
     * Boxed, so an absent height stays null rather than 0.
     */
    private Integer height;

    private String title;
    private boolean subtitles;

    /**
     * Where the link came from; "auto" for a link the page captured by itself.
     */
    private String source;

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getKind() {
        return kind;
    }

    public final void setKind(String kind) {
        this.kind = kind;
    }

    public final Integer getHeight() {
        return height;
    }

    public final void setHeight(Integer height) {
        this.height = height;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final boolean getSubtitles() {
        return subtitles;
    }

    public final void setSubtitles(boolean subtitles) {
        this.subtitles = subtitles;
    }

    public final String getSource() {
        return source;
    }

    public final void setSource(String source) {
        this.source = source;
    }
}
