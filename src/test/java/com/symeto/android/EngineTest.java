/*
 * Checks Engine's text helpers and two flows that need a started app: pulling the first link out
 * of free text, mapping yt-dlp error output to an error kind, following a shared short link
 * through to a finished download, and writing YouTube cookies to a file only for YouTube links
 * while a session cookie exists.
 */
package com.symeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class EngineTest extends AppTest {
    private final Engine engine = Engine.INSTANCE;

    @Test
    public void firstUrlLeavesTheSentenceOut() {
        // The link must stop at the full-width full stop that ends the sentence, and it must keep
        // its query.
        assertEquals("https://a.b/c?d=1", engine.firstUrl("看这个 https://a.b/c?d=1。复制链接"));
        // Parentheses inside the path stay, while the parenthesis that closes the aside and the
        // comma after it are left out.
        assertEquals("http://a.b/x_(y)", engine.firstUrl("(see http://a.b/x_(y)), ok"));
        assertEquals("HTTP://a.b/c", engine.firstUrl("\"HTTP://a.b/c\"."));
        // A scheme with no host and a www address with no scheme both give null.
        assertNull(engine.firstUrl("no link, just http:// and www.a.b"));
    }

    @Test
    public void classifyNamesWhatWentWrong() {
        String url = "https://a.b/v";
        assertEquals("unsupported", engine.classify("ERROR: Unsupported URL: https://a.b/v", url));
        // A URL with no scheme counts as unsupported whatever the message says.
        assertEquals("unsupported", engine.classify("ERROR: whatever", "a.b/v"));
        assertEquals("login", engine.classify("ERROR: [youtube] x: Sign in to confirm you're not a bot", url));
        assertEquals("unavailable", engine.classify("ERROR: Unable to download webpage: HTTP Error 404: Not Found", url));
        assertEquals("network", engine.classify("ERROR: Unable to download webpage: <urlopen error [Errno 111]>", url));
        assertEquals("other", engine.classify("ERROR: Postprocessing: Conversion failed!", url));
    }

    @Test
    public void aSharedShortLinkIsDownloadedFromWhereItLeads() throws Exception {
        start("look " + BASE + "short");
        assertEquals("http://127.0.0.1:1/x", engine.resolveShareLink("http://127.0.0.1:1/x"));
        String url = call("takeShared", "{}").getString("url");
        JSONObject task = await(enqueue(new JSONObject().put("url", url).toString()).getString("id"), "done");
        assertEquals("clip [clip].mp4", task.getJSONArray("files").getJSONObject(0).getString("name"));
        // A 404 from the test server ends the task failed, with the kind unavailable and the raw
        // message kept in error.
        JSONObject failed = await(enqueue("{\"url\":\"" + BASE + "missing.mp4\"}").getString("id"), "failed");
        assertEquals("unavailable", failed.getString("errorKind"));
        assertTrue(failed.getString("error").contains("404"));
    }

    @Test
    public void cookiesGoToYtDlpOnlyForYoutubeWhileSignedIn() throws Exception {
        start();
        assertNull(engine.prepareCookies("https://www.youtube.com/watch?v=x"));
        CookieManager.getInstance().setCookie("https://www.youtube.com", "SAPISID=abc; Domain=.youtube.com");
        // A session cookie exists now, yet a non-YouTube link still gets no file.
        assertNull(engine.prepareCookies("https://vimeo.com/1"));
        File file = engine.prepareCookies("https://youtu.be/x");
        String text = Files.readString(file.toPath());
        // The line is in Netscape format: domain .youtube.com, subdomains TRUE, path /, secure
        // TRUE, and the expiry between the two checks left unchecked.
        assertTrue(text.startsWith("# Netscape HTTP Cookie File\n.youtube.com\tTRUE\t/\tTRUE\t"));
        assertTrue(text.endsWith("\tSAPISID\tabc\n"));
    }
}
