/*
 * End-to-end checks of the plugin's commands as the page calls them, each beginning with start()
 * and then driving the user's side through phone events. Downloads come from the local test server
 * at BASE. Each step waits for a task status, a reply or a logged event before the next user
 * action, so the assertions don't race the queue. call sends a command and reads its reply at
 * once, while post and answer split sending from reading for commands that need the user to act in
 * between.
 */
package com.symeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import app.tauri.plugin.PluginManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** One test for each job the app offers, started as its user starts it. */
public class JobsTest extends AppTest {
    /**
     * A plain clip request with no kind, title or other options, shared by several tests.
     */
    private final String clip = "{\"url\":\"" + BASE + "clip.mp4\"}";

    @Test
    public void startLoadsThePluginAndRunsTheQueueThatACrashLeft() throws Exception {
        // The queue file is written before start(), as a killed process might leave it, with one
        // task still marked running.
        Files.writeString(new File(app.getFilesDir(), "queue.json").toPath(),
                "[{\"id\":\"saved\",\"url\":\"" + BASE + "clip.mp4\",\"kind\":\"mp4\",\"status\":\"running\"}]");
        start();
        assertTrue(PluginManager.get("symeto") instanceof SymetoPlugin);
        // The activity is expected to leave the status bar transparent.
        assertEquals(Color.TRANSPARENT, phone.activity.get().getWindow().getStatusBarColor());
        // The leftover running task must be run again through to done.
        assertEquals(1, await("saved", "done").getJSONArray("files").length());
    }

    @Test
    public void sharedLinksAreHandedOverOnce() throws Exception {
        start("watch this: " + BASE + "clip.mp4!");
        assertEquals(BASE + "clip.mp4", call("takeShared", "{}").getString("url"));
        // A second take gives null, because a shared link is handed over only once.
        assertTrue(call("takeShared", "{}").isNull("url"));
        // A share that arrives while the app is open goes through newIntent and sets a new pending
        // link, with the surrounding parentheses left out.
        phone("{\"phone\":\"share\",\"text\":\"(" + BASE + "short)\"}");
        assertEquals(BASE + "short", call("takeShared", "{}").getString("url"));
    }

    @Test
    public void clipboard() throws Exception {
        start();
        phone("{\"phone\":\"copy\",\"text\":\"see " + BASE + "clip.mp4\"}");
        JSONObject change = call("clipboardChange", "{\"since\":0}");
        assertEquals(BASE + "clip.mp4", change.getString("url"));
        // Asking again with the returned timestamp gives no url, so the same clip is not offered
        // twice.
        assertFalse(call("clipboardChange", "{\"since\":" + change.getLong("timestamp") + "}").has("url"));
        call("copyText", "{\"text\":\"hello\"}");
        assertEquals("hello", call("readClipboard", "{}").getString("text"));
    }

    @Test
    public void probe() throws Exception {
        start();
        JSONObject info = call("probe", "{\"url\":\"" + BASE + "hls/master.m3u8\"}");
        assertEquals("master", info.getString("title"));
        // The heights come from the variants of the HLS master playlist, highest first.
        assertEquals("[720,360]", info.getJSONArray("heights").toString());
        assertTrue(info.getBoolean("hasVideo"));
        JSONObject missing = call("probe", "{\"url\":\"" + BASE + "missing.mp4\"}");
        // A failed probe still answers, with ok false and an error kind.
        assertFalse(missing.getBoolean("ok"));
        assertEquals("unavailable", missing.getString("errorKind"));
    }

    @Test
    public void downloadVideoAndAudioIntoDownloads() throws Exception {
        start();
        String video = enqueue("{\"url\":\"" + BASE + "clip.mp4\",\"title\":\"Clip\"}").getString("id");
        String audio = enqueue("{\"url\":\"" + BASE + "clip.mp4?audio\",\"kind\":\"audio\"}").getString("id");
        JSONObject file = await(video, "done").getJSONArray("files").getJSONObject(0);
        assertEquals("video/mp4", file.getString("mime"));
        // The reported size must equal the length of the file written to the public Download
        // folder.
        assertEquals(file.getLong("size"), new File(STORAGE.toFile(), "Download/" + file.getString("name")).length());
        assertTrue(await(audio, "done").getJSONArray("files").getJSONObject(0).getString("name").endsWith(".m4a"));
        long version = call("queueSnapshot", "{}").getLong("version");
        // A snapshot asked for with the current version leaves out tasks when nothing has changed.
        assertFalse(call("queueSnapshot", "{\"since\":" + version + "}").has("tasks"));
    }

    @Test
    public void queueControl() throws Exception {
        start();
        String slow = enqueue("{\"url\":\"" + BASE + "slow.mp4\"}").getString("id");
        String next = enqueue(clip).getString("id");
        // The cancel waits until a task is live, so it hits a running download rather than a
        // queued one.
        until(() -> call("queueSnapshot", "{}").optJSONObject("live") != null);
        call("queueCancel", "{\"id\":\"" + slow + "\"}");
        await(slow, "cancelled");
        // After the running task is cancelled, the next one in line runs to done.
        await(next, "done");
        assertTrue(call("queueRetry", "{\"id\":\"" + slow + "\"}").getBoolean("ok"));
        await(slow, "running");
        // The stop action on the progress notification cancels the running task, as queueCancel
        // does.
        phone("{\"phone\":\"stop\"}");
        await(slow, "cancelled");
        call("queueRemove", "{\"id\":\"" + next + "\"}");
        // queueRemove drops the task altogether, so task(next) finds nothing.
        assertEquals(null, task(next));
        call("queueClear", "{}");
        assertEquals(0, call("queueSnapshot", "{}").getJSONArray("tasks").length());
    }

    @Test
    public void freeTier() throws Exception {
        start();
        String first = enqueue("{\"url\":\"" + BASE + "slow.mp4\",\"height\":1080,\"subtitles\":true}").getString("id");
        // On the free tier the 1080 asked for is cut to 480, and subtitles are turned off when the
        // task is enqueued.
        assertEquals(480, task(first).getInt("height"));
        assertFalse(task(first).getBoolean("subtitles"));
        // An automatic source is refused for free users and does not use a slot: the first task, b
        // and c fill the three, and only d hits the quota.
        assertEquals("pro_required", enqueue("{\"url\":\"" + BASE + "a\",\"source\":\"auto\"}").getString("reason"));
        assertTrue(enqueue("{\"url\":\"" + BASE + "b\"}").getBoolean("ok"));
        assertTrue(enqueue("{\"url\":\"" + BASE + "c\"}").getBoolean("ok"));
        assertEquals("quota", enqueue("{\"url\":\"" + BASE + "d\"}").getString("reason"));
    }

    @Test
    public void wifiOnlyAndSkipDownloaded() throws Exception {
        start();
        call("syncSettings", "{\"settings\":{\"wifiOnly\":true,\"skipDownloaded\":true}}");
        // The switch to cellular comes after wifiOnly is on, so the next task has to wait.
        phone("{\"phone\":\"network\",\"to\":\"cellular\"}");
        String id = enqueue(clip).getString("id");
        // On cellular the task stays queued behind a Wi-Fi notice instead of failing.
        until(() -> call("queueSnapshot", "{}").getString("notice").contains("Wi-Fi"));
        assertEquals("queued", task(id).getString("status"));
        phone("{\"phone\":\"network\",\"to\":\"wifi\"}");
        call("syncSettings", "{\"settings\":{\"wifiOnly\":true,\"skipDownloaded\":true}}");
        await(id, "done");
        // The same clip enqueued again ends skipped because it was already downloaded.
        await(enqueue(clip).getString("id"), "skipped");
    }

    @Test
    public void legacyImport() throws Exception {
        start();
        String tasks = "{\"tasks\":[{\"id\":\"old\",\"url\":\"" + BASE + "clip.mp4\",\"status\":\"done\"}]}";
        assertEquals(1, call("importTasks", tasks).getInt("imported"));
        // A second import of the same list adds nothing, because the id is already present.
        assertEquals(0, call("importTasks", tasks).getInt("imported"));
        assertEquals("done", task("old").getString("status"));
    }

    @Test
    public void serviceTimeLimitPausesUntilTheAppOpens() throws Exception {
        start();
        allowNotifications();
        String id = enqueue("{\"url\":\"" + BASE + "slow.mp4\"}").getString("id");
        // With notifications allowed, a progress notification appears on the downloads channel
        // with a percentage and a progress out of 1000.
        event("notification", "\"channel\":\"downloads\"", "下载中 · ", "%", "/1000");
        // A foreground service timeout puts the running task back to queued and leaves a notice.
        phone("{\"phone\":\"timeout\"}");
        await(id, "queued");
        event("notification", "后台下载已暂停");
        assertTrue(call("queueSnapshot", "{}").getString("notice").length() > 0);
        // Going home and then opening the app again runs the paused task once more.
        phone("{\"phone\":\"home\"}");
        phone("{\"phone\":\"open\"}");
        await(id, "running");
    }

    @Test
    public void engineVersionAndUpdate() throws Exception {
        start();
        // The expected version is the one reported by the yt-dlp found on the test machine's path.
        String version = new String(new ProcessBuilder("yt-dlp", "--version").start().getInputStream().readAllBytes()).trim();
        assertEquals(version, call("engineInfo", "{}").getString("ytdlp"));
        JSONObject update = call("updateEngine", "{}");
        // Either a status or an error is accepted from the update.
        assertTrue(update.has("status") || update.has("error"));
    }

    @Test
    public void youtubeAccount() throws Exception {
        start();
        // post leaves the sign-in pending so the phone can act on its dialog before answer reads
        // the reply.
        int closed = post("youtubeLogin", "{}");
        phone("{\"phone\":\"back\"}");
        // Backing out of the dialog answers with YouTube still signed out.
        assertFalse(answer(closed).getJSONObject("data").getBoolean("youtube"));
        int login = post("youtubeLogin", "{}");
        phone("{\"phone\":\"signIn\"}");
        assertTrue(answer(login).getJSONObject("data").getBoolean("youtube"));
        assertTrue(call("accounts", "{}").getBoolean("youtube"));
        // Logging out answers with the new, signed-out state.
        assertFalse(call("youtubeLogout", "{}").getBoolean("youtube"));
    }

    @Test
    public void openResults() throws Exception {
        start();
        JSONObject file = await(enqueue(clip).getString("id"), "done").getJSONArray("files").getJSONObject(0);
        call("openFile", "{\"uri\":\"" + file.getString("uri") + "\",\"mime\":\"video/mp4\"}");
        // openFile goes through a chooser that wraps a VIEW intent with the file's content URI and
        // type; the slashes are escaped to match the JSON event line.
        event("activity", "CHOOSER", "android.intent.action.VIEW", file.getString("uri").replace("/", "\\/"), "video\\/mp4");
        call("openDownloads", "{}");
        event("activity", "VIEW_DOWNLOADS");
    }

    @Test
    public void network() throws Exception {
        start();
        // At start the network is Wi-Fi, connected and unmetered, and the key order of the answer
        // is part of the check.
        assertEquals("{\"connected\":true,\"metered\":false,\"wifi\":true}", call("network", "{}").toString());
        phone("{\"phone\":\"network\",\"to\":\"cellular\"}");
        assertEquals("{\"connected\":true,\"metered\":true,\"wifi\":false}", call("network", "{}").toString());
        phone("{\"phone\":\"network\",\"to\":\"none\"}");
        assertFalse(call("network", "{}").getBoolean("connected"));
    }

    @Test
    public void backgroundPermissions() throws Exception {
        start();
        // Notifications start off, as on a fresh install.
        assertFalse(call("backgroundInfo", "{}").getBoolean("notifications"));
        int ask = post("requestNotifications", "{}");
        // Denying the prompt answers the pending request with notifications still false.
        phone("{\"phone\":\"permission\",\"allow\":false}");
        assertFalse(answer(ask).getJSONObject("data").getBoolean("notifications"));
        assertTrue(allowNotifications().getJSONObject("data").getBoolean("notifications"));
        call("requestBatteryUnrestricted", "{}");
        // The battery exemption opens the system's request screen for this package.
        event("activity", "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", "package:com.symeto.android");
        call("openNotificationSettings", "{}");
        event("activity", "APP_NOTIFICATION_SETTINGS");
        call("openAppSettings", "{}");
        event("activity", "APPLICATION_DETAILS_SETTINGS");
    }

    @Test
    public void licence() throws Exception {
        start();
        JSONObject info = call("licenseInfo", "{}");
        // The machine code is four groups of four uppercase hex digits joined by hyphens.
        assertTrue(info.getString("machineCode").matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"));
        assertFalse(info.getBoolean("isPro"));
        assertEquals(3, info.getInt("dailyLimit"));
        // The licence server refuses every request, and each command passes its refused error
        // through with ok false.
        for (String command : new String[]{"licenseRedeem", "licenseActivateOffline", "licenseDeactivate"}) {
            JSONObject answer = call(command, "{\"code\":\"SYM-1234\"}");
            assertFalse(answer.getBoolean("ok"));
            assertEquals("refused", answer.getString("error"));
        }
    }

    @Test
    public void pageBridge() throws Exception {
        start();
        JSONObject answer = reply("network", "{}");
        // A reply names its command in the plugin:symeto|name form.
        assertEquals("plugin:symeto|network", answer.getString("cmd"));
        // An unknown command still gets a reply, with ok false.
        assertFalse(reply("noSuchCommand", "{}").getBoolean("ok"));
    }
}
